/*
 * Connects the HCP service to the device-driver interface. initDriver takes folder and mode
 * parameters from the caller or from a setup dialog, builds an HCPResidentialService and runs its
 * setup. runDeviceWithData then forwards bills and control commands to that service according to
 * their runtime type. The device id is derived from the host name and the outgoing folder, and
 * getResource maps byte ids to bundled HCP icons in several sizes. initDriver must succeed before
 * runDeviceWithData or getDeviceId is called, because both rely on state it sets.
 */
package rs.evvinor.kasa;

import java.io.IOException;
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

public class PzDeviceDriver implements DeviceDriverInterface
{
    private static final String DRIVER_VERSION = "1.0.ver.5.03";
    private static final String DEVICE_NAME = "HCP posrednik ver.5.03";
    private static final String DEVICE_DESC = "Modul za rukovanje HCP stampacima";
    /**
     * Returned by getDeviceType so the host application treats this driver as a cash register.
     */
    private static final String TYPE_CASHREGISTER = "TYPE_CASHREGISTER";


   
    /**
     * Ids 0 to 6 select the plain icons whose files are named 128 down to 16, and ids 10 to 16
     * select the matching S variants; getResource has no branch for id 7, so that id yields null.
     */
    public static final Byte RESOURCE_ICON_0 = 0;
    public static final Byte RESOURCE_ICON_1 = 1;
    public static final Byte RESOURCE_ICON_2 = 2;
    public static final Byte RESOURCE_ICON_3 = 3;
    public static final Byte RESOURCE_ICON_4 = 4;
    public static final Byte RESOURCE_ICON_5 = 5;
    public static final Byte RESOURCE_ICON_6 = 6;
    public static final Byte RESOURCE_ICON_7 = 7;

    public static final Byte RESOURCE_ICON_0S = 10;
    public static final Byte RESOURCE_ICON_1S = 11;
    public static final Byte RESOURCE_ICON_2S = 12;
    public static final Byte RESOURCE_ICON_3S = 13;
    public static final Byte RESOURCE_ICON_4S = 14;
    public static final Byte RESOURCE_ICON_5S = 15;
    public static final Byte RESOURCE_ICON_6S = 16;

    /**
     * Map handed to HCPResidentialService and null until initDriver sets it; when it is built from
     * the setup dialog, PARAM1 to PARAM3 hold FOLDER_OUT, FOLDER_IN and SOCKET_MODE.
     */
    HashMap<String,String> parameters;

    private HCPResidentialService hcpResidentialService;
    /**
     * Stays null when the host lookup fails, and getDeviceId then hashes the text null followed by
     * the folder.
     */
    private String hostName;

    public PzDeviceDriver()
    {

    }

    /**
     * Returns true only when the service is constructed and its run() completes without exception.
     * It returns false when the setup dialog yields no parameters.
     */
    public boolean initDriver(HashMap<String,String> params)
    {

        
        if (params==null) {
            // no parameters given: take them from the setup dialog
            HashMap<String, String>  hm = SetupDialog.getParams();

            if (hm==null) {
                return false;
            }

            // Only PARAM1 to PARAM3 are filled here, so the service falls back to its defaults for
            // PARAM4 and PARAM5: PLU 15000 and BEFORE.
            parameters = new HashMap<String, String>();
            parameters.put("PARAM1", hm.get("FOLDER_OUT"));
            parameters.put("PARAM2", hm.get("FOLDER_IN"));
            parameters.put("PARAM3", hm.get("SOCKET_MODE"));

            // Empty folders only raise an error dialog, and initialization continues with the
            // empty values.
            if ((hm.get("FOLDER_OUT").length()==0) || (hm.get("FOLDER_IN").length()==0)) {
                JOptionPane.showMessageDialog(null,"Morate uneti foldere", "Greska", JOptionPane.ERROR_MESSAGE);
            }
        } else
            parameters = params;

        try {
            // A failed lookup is printed and ignored, so initialization goes on without a host
            // name.
            hostName = Ipgetter.getHostName();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        }

        if (parameters==null) {
            return false;
        }

        boolean ok = true;

        try {
            hcpResidentialService = new HCPResidentialService(parameters);
        } catch (UnknownHostException ex) {
            ok=false;
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
            ok=false;
        }

        // Any exception from run() sets ok to false, and ok stays false if construction failed
        // above, whatever run() does.
        try {
            hcpResidentialService.run();
        } catch (Exception ex) {
            ok=false;
            ex.printStackTrace();
        }

        return ok;
    }

    public void runDriver() throws Exception {
    }

    public void stopDriver() {
    }

    public String testDriver() throws Exception {

        return null;
    }

    public String getDeviceName() {
        return DEVICE_NAME;
    }

    public String getDeviceType() {
        return TYPE_CASHREGISTER;
    }

    /**
     * Builds the id as the decimal hashCode of the host name joined to PARAM1, e.g. host pos1 with
     * folder C:\out hashes the string pos1C:\out. It returns null when PARAM1 is absent, and
     * parameters must already be set.
     */
    public String getDeviceId() {
        String param1 = parameters.get("PARAM1");

        if (param1!=null) {
            param1 = String.valueOf((hostName+parameters.get("PARAM1")).hashCode());
        } else
            param1=null;

        return param1;
    }

    /**
     * Returns the service's REQUIRED_VERSION constant rather than any per-device value.
     */
    public String getFabricatingNr() {
        return HCPResidentialService.REQUIRED_VERSION;
    }

    public String getDeviceInfo() {
        return DEVICE_DESC;
    }

    public String getDriverVersion() {
        return DRIVER_VERSION;
    }

    /**
     * Dispatches on the runtime class of the payload. A payload that is neither a bill nor a
     * control yields null, and the call throws NullPointerException if initDriver never built the
     * service.
     */
    public HashMap<String,String> runDeviceWithData(DeviceDataInterface data) {

        HashMap<String,String>result=null;

        if (data.getData() instanceof CashRegisterBill) {
            result = hcpResidentialService.runWithTheBill(data);
        }

        if (data.getData() instanceof CashRegisterControl) {
            result = hcpResidentialService.runWithTheControl(data);
        }

        return result;
    }

    public void run() {

    }

    public byte getLastErrorCode() {
        return 0;
    }

    public String getLastErrorText() {
        return null;
    }

    public HashMap<String, String> getParams() {
        return this.parameters;
    }

   public void setWorkingDirectoryPath(String path) {
   }

        @Override
        public PzPanel getConfPanel() {
        return null;
    }

/**
 * Compares Byte objects by reference. This matches the constants for any id boxed through
 * autoboxing or Byte.valueOf, which return cached instances for every byte value, but not for an
 * id created with new Byte. Unlisted ids return null.
 */
public Object getResource(Byte resourceId) {

	if (resourceId == RESOURCE_ICON_0)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_128.png"));
	if (resourceId == RESOURCE_ICON_1)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_96.png"));
	if (resourceId == RESOURCE_ICON_2)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_64.png"));
	if (resourceId == RESOURCE_ICON_3)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_48.png"));
	if (resourceId == RESOURCE_ICON_4)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_32.png"));
	if (resourceId == RESOURCE_ICON_5)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_24.png"));
	if (resourceId == RESOURCE_ICON_6)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_16.png"));
	if (resourceId == RESOURCE_ICON_0S)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_128S.png"));
	if (resourceId == RESOURCE_ICON_1S)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_96S.png"));
	if (resourceId == RESOURCE_ICON_2S)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_64S.png"));
	if (resourceId == RESOURCE_ICON_3S)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_48S.png"));
	if (resourceId == RESOURCE_ICON_4S)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_32S.png"));
	if (resourceId == RESOURCE_ICON_5S)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_24S.png"));
	if (resourceId == RESOURCE_ICON_6S)
		return new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/hcpIkone/hcp-best_hcp_16S.png"));

	return null;
}

    
}
