/*
 * Thin entry point that routes bills to the bill formatter and control requests to the control
 * lookup.
 */
package rs.evvinor.kasa.Transformer;

import rs.evvinor.kasa.Control.EiPosLinkControl;
import rs.evvinor.kasa.bill.EiPosLinkBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

public class EiPosLinkTransformer {

	
	/**
	 * The payload from data.getData() must be a CashRegisterBill, or the cast throws
	 * ClassCastException; filename is passed through into the bill's header line.
	 */
	public static String transformBill(DeviceDataInterface data,String filename) throws Exception{
		CashRegisterBill bill = (CashRegisterBill)data.getData();
		String billPart = EiPosLinkBill.getBill(bill,filename);
		return billPart;
	}
	
	/**
	 * Returns the two-slot array from the control lookup, holding file name and payload.
	 */
	public static String[] transformControl(CashRegisterControlInterface control) throws Exception{
		String[] temp= EiPosLinkControl.getControl(control);
		return temp;
	}
}
