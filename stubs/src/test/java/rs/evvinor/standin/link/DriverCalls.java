package rs.evvinor.standin.link;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.evvinor.kasa.Screen.click;
import static rs.evvinor.kasa.Screen.find;
import static rs.evvinor.kasa.Screen.window;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.cashregister.data.DeviceData;
import rs.evvinor.msg.device.interfaces.DeviceDriverInterface;

/**
 * The host's calls into a link driver (002, 003, 006 and 007 tests, stubs' test jar): setup, bills and
 * controls through the device contract. Parameters are given as name, value, name, value...
 */
public final class DriverCalls {

	/** Inits the driver with saved parameters, as the host does. */
	public static <D extends DeviceDriverInterface> D init(D driver, String... params) {
		assertTrue(driver.initDriver(map(params)));
		return driver;
	}

	/** Inits the driver without parameters: OK is clicked on the setup dialog, and the parameters it gives are returned. */
	public static HashMap<String, String> setUp(DeviceDriverInterface driver) throws Exception {
		CompletableFuture<Boolean> init = CompletableFuture.supplyAsync(() -> driver.initDriver(null));
		click(window(w -> find(w, AbstractButton.class, b -> "OK".equals(b.getText())) != null), "OK");
		assertTrue(init.get(20, TimeUnit.SECONDS));
		return driver.getParams();
	}

	public static HashMap<String, String> send(DeviceDriverInterface driver, Object data) {
		DeviceData d = new DeviceData();
		d.setData(data);
		return driver.runDeviceWithData(d);
	}

	/** Two articles, 248.23 in all: the first with the given code and name, then bread. */
	public static CashRegisterBill bill(String card, String cash, String code, String name) {
		CashRegisterBill bill = new CashRegisterBill();
		bill.addArticle(article(code, name, 'D', "89.99", "2"));
		bill.addArticle(article("2002", "Hleb", 'G', "45.50", "1.5"));
		bill.setOperaterCode("7");
		bill.setPaidAmountCard(new BigDecimal(card));
		bill.setPaidAmountCash(new BigDecimal(cash));
		bill.setPaidAmountCustomer(new BigDecimal(cash));
		bill.setPaidAmountCheck(new BigDecimal("0.00"));
		return bill;
	}

	private static Article article(String code, String name, char tax, String price, String quantity) {
		Article a = new Article();
		a.setSifra(code);
		a.setName(name);
		a.setTaxRate(tax);
		a.setPrice(new BigDecimal(price));
		a.setQuantity(new BigDecimal(quantity));
		return a;
	}

	public static CashRegisterControl control(String code, String... params) {
		CashRegisterControl c = new CashRegisterControl();
		c.setControlCode(code);
		c.getParameters().putAll(map(params));
		return c;
	}

	public static String last(List<String> journal) {
		return journal.isEmpty() ? "" : journal.get(journal.size() - 1);
	}

	public static File folder(File dir, String name) {
		File f = new File(dir, name);
		f.mkdirs();
		return f;
	}

	private static HashMap<String, String> map(String... pairs) {
		HashMap<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			m.put(pairs[i], pairs[i + 1]);
		return m;
	}
}
