/* Stand-in for the host program's device contract (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.interfaces.cashRegister;

/** Marks a cash-register driver. */
public interface CashRegister {
}
