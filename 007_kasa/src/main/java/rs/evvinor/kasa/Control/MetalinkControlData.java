/*
 * Mutable holder that carries a control-code name and its parameter map into MetalinkControl.
 */
package rs.evvinor.kasa.Control;

import java.util.HashMap;

import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

public class MetalinkControlData implements CashRegisterControlInterface
{
/**
 * The fields are package-private and start as null until the setters run.
 */
String						   controlCode;
HashMap< String, String >	   params;

@Override
public String getControlCode()
{
	return this.controlCode;
}

public void setControlCode(String code)
{
	controlCode = code;
}

@Override
public HashMap< String, String > getParameters()
{
	return this.params;
}

public void setParameters(HashMap< String, String > parameters)
{
	this.params = parameters;
}
}
