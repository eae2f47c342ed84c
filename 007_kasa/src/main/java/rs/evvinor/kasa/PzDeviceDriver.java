/*
 * Adapts Metalink to the DeviceDriverInterface contract so a host can load it as a cash-register
 * driver. initDriver must succeed first: it fixes the parameter map, records the host name and
 * creates the Metalink instance that runDeviceWithData later uses. The parameter map is either
 * passed in or built from the SetupDialog folders. runDeviceWithData picks the bill or control
 * path by the runtime type of the payload. Most other interface methods return fixed strings, null
 * or nothing, and getResource maps byte ids to bundled icon images.
 */
package rs.evvinor.kasa;

import java.net.UnknownHostException;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import rs.evvinor.kasa.setup.SetupDialog;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.DeviceDriverInterface;
import rs.evvinor.msg.msg.ip.Ipgetter;
import rs.evvinor.swing.PzPanel;

public class PzDeviceDriver implements DeviceDriverInterface {

    private static final String DRIVER_VERSION = "1.0." + Metalink.REQUIRED_VERSION;
    private static final String DEVICE_NAME = "Metalink posrednik " + Metalink.REQUIRED_VERSION;
    private static final String DEVICE_DESC = "Modul za rukovanje metalinkom";
    private static final String TYPE_CASHREGISTER = "TYPE_CASHREGISTER";
    /**
     * Ids 0 to 6 select the plain icons by the sizes in their file names, from 128 down to 16. Ids
     * 10 to 16 select the S-suffixed files in the same order.
     */
    public static final Byte RESOURCE_ICON_0 = 0,  RESOURCE_ICON_1 = 1,
            RESOURCE_ICON_2 = 2,
            RESOURCE_ICON_3 = 3,
            RESOURCE_ICON_4 = 4,
            RESOURCE_ICON_5 = 5,
            RESOURCE_ICON_6 = 6,
            RESOURCE_ICON_0S = 10,
            RESOURCE_ICON_1S = (byte) 11,
            RESOURCE_ICON_2S = (byte) 12,
            RESOURCE_ICON_3S = (byte) 13,
            RESOURCE_ICON_4S = (byte) 14,
            RESOURCE_ICON_5S = (byte) 15,
            RESOURCE_ICON_6S = (byte) 16;
    /**
     * Holds PARAM1 and PARAM2 when built from the dialog. getDeviceId reads PARAM1, so it needs
     * initDriver to have set this map first.
     */
    HashMap<String, String> parameters;
    private Metalink metalink;
    /**
     * Stays null if the host name lookup fails.
     */
    private String hostName;

    @Override
    public boolean initDriver(HashMap<String, String> parameters) {
        // With no caller parameters the setup dialog supplies them: FOLDER_OUT becomes PARAM1 and
        // FOLDER_IN becomes PARAM2. A null dialog result aborts with false.
        if (parameters == null) {
            HashMap<String, String> hm = SetupDialog.getParams();
            if (hm == null) {
                return false;
            }
            this.parameters = new HashMap<String, String>();
            this.parameters.put("PARAM1", hm.get("FOLDER_OUT"));
            this.parameters.put("PARAM2", hm.get("FOLDER_IN"));
            // An empty folder only triggers a warning dialog; initialisation still goes on and
            // returns true.
            if (hm.get("FOLDER_OUT").length() == 0 || hm.get("FOLDER_IN").length() == 0) {
                JOptionPane.showMessageDialog(null, "Morate uneti foldere", "Greska", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            this.parameters = parameters;
        }
        try {
            // A lookup failure is only printed, leaving hostName null, so getDeviceId then hashes
            // the text "null" followed by PARAM1.
            hostName = Ipgetter.getHostName();
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }
        if (this.parameters == null) {
            return false;
        }
        // Metalink, and through it the engine, receives the same map object that getParams later
        // returns.
        metalink = new Metalink(this.parameters);
        return true;

    }

    @Override
    public void runDriver() throws Exception {
    }

    @Override
    public void stopDriver() {
    }

    @Override
    public String testDriver() throws Exception {
        return null;
    }

    @Override
    public String getDeviceName() {
        return DEVICE_NAME;
    }

    @Override
    public String getDeviceType() {
        return TYPE_CASHREGISTER;
    }

    @Override
    public String getDeviceId() {

        // The id is the decimal String.hashCode of the host name followed by PARAM1, so it can be
        // negative and repeats for the same host and folder. Without PARAM1 the id is null.
        String deviceId = parameters.get("PARAM1");
        if (deviceId != null) {
            deviceId = String.valueOf((hostName + parameters.get("PARAM1")).hashCode());
        } else {
            deviceId = null;
        }

        return deviceId;

    }

    @Override
    public String getFabricatingNr() {

        // The fabricating number is the required Metalink version string, not a value read from
        // the device.
        return Metalink.REQUIRED_VERSION;

    }

    @Override
    public String getDeviceInfo() {

        return DEVICE_DESC;
    }

    @Override
    public String getDriverVersion() {

        return DRIVER_VERSION;
    }

    //dobija data 
    @Override
    public HashMap<String, String> runDeviceWithData(DeviceDataInterface data) {

        // Stays null for a payload of any other type. The control check comes second, so it would
        // replace a bill result if both matched.
        HashMap<String, String> result = null;

        if (data.getData() instanceof CashRegisterBill) {
            result = metalink.runWithTheBill(data);// izbacuje mapu konkretna hashmapa
        }
        if (data.getData() instanceof CashRegisterControl) {
            result = metalink.runWithTheControl(data);// izbacuje mapu konkretna hashmapa
        }

        return result;

    }

    @Override
    public void run() {
    }

    @Override
    public byte getLastErrorCode() {
        return 0;
    }

    @Override
    public String getLastErrorText() {
        return null;
    }

    @Override
    public HashMap<String, String> getParams() {
        return parameters;
    }

    @Override
    public void setWorkingDirectoryPath(String wd) {
    }

    @Override
    public PzPanel getConfPanel() {
        return null;
    }

    @Override
    public Object getResource(Byte resourcePath) {

        // Comparison is by reference. It matches for autoboxed byte values because boxing returns
        // the shared cached Byte for each value, and unknown ids give null.
        if (resourcePath == RESOURCE_ICON_0) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_128.png"));

        } else if (resourcePath == RESOURCE_ICON_1) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_96.png"));

        } else if (resourcePath == RESOURCE_ICON_2) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_64.png"));

        } else if (resourcePath == RESOURCE_ICON_3) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_48.png"));

        } else if (resourcePath == RESOURCE_ICON_4) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_32.png"));

        } else if (resourcePath == RESOURCE_ICON_5) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_24.png"));

        } else if (resourcePath == RESOURCE_ICON_6) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_16.png"));

        } else if (resourcePath == RESOURCE_ICON_0S) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_128S.png"));

        } else if (resourcePath == RESOURCE_ICON_1S) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_96S.png"));

        } else if (resourcePath == RESOURCE_ICON_2S) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_64S.png"));

        } else if (resourcePath == RESOURCE_ICON_3S) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_48S.png"));

        } else if (resourcePath == RESOURCE_ICON_4S) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_32S.png"));

        } else if (resourcePath == RESOURCE_ICON_5S) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_24S.png"));

        } else if (resourcePath == RESOURCE_ICON_6S) {

            return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550Ikone/galebpf5501_16S.png"));

        }

        return null;
    }
}
