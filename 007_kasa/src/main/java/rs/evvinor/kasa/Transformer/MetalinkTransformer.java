/*
 * Entry point that turns either a bill or a control request into a complete Metalink XML string.
 * The bill overload joins the bill header template with the generated rows. The control overload
 * hands off to MetalinkControl.
 */
package rs.evvinor.kasa.Transformer;

import rs.evvinor.kasa.Control.MetalinkControl;
import rs.evvinor.kasa.bill.MetalinkBill;
import rs.evvinor.kasa.bill.MetalinkBillHeader;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

public class MetalinkTransformer
{
public static String transform(DeviceDataInterface data) throws Exception
{
	
	// The payload must be a CashRegisterBill. Any other type makes the cast throw
	// ClassCastException.
	CashRegisterBill bill = (CashRegisterBill)data.getData();
	String header = MetalinkBillHeader.getHeader();
	
	String billPart = MetalinkBill.getMetalinkBill(bill);
	
	// The header template has a single %s inside ROWDATA, and the concatenated rows replace it.
	String completeBill = String.format(header, billPart);
	
	return completeBill;
}

public static String transform(CashRegisterControlInterface control)
    throws Exception
{
	String temp = MetalinkControl.getMetalinkControl(control);
	
	return temp;
}
}
