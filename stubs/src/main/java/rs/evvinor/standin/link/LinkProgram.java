/* Stand-in for what the link programs (EiPosLink, HCP, Fiscal28, Metalink) share: the journal, the folder polling on a daemon thread, and stopping it. */
package rs.evvinor.standin.link;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

abstract class LinkProgram implements Closeable {
	private final String name;
	private final List<String> journal = new CopyOnWriteArrayList<String>();
	volatile boolean running = true;

	LinkProgram(String name) {
		this.name = name;
	}

	/** What the program did, the newest last. */
	public List<String> journal() {
		return journal;
	}

	@Override
	public void close() {
		running = false;
	}

	String log(String line) {
		journal.add(line);
		System.out.println(name + ": " + line);
		return line;
	}

	Thread daemon(Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Runs the step every 100 ms until closed; a step that fails is printed and run again. */
	void poll(Step step) {
		daemon(() -> {
			while (running) {
				try {
					step.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
	}

	/** Answers each X.xml put into toFp with X.ok (what was done) or X.err (why it was refused) in fromFp. */
	void answerFolder(File toFp, File fromFp, Answer answer) {
		poll(() -> {
			for (File f : settled(toFp, ".xml")) {
				String base = f.getName().substring(0, f.getName().length() - 4);
				String xml = new String(Files.readAllBytes(f.toPath()));
				f.delete();
				try {
					Files.write(new File(fromFp, base + ".ok").toPath(), answer.to(xml).getBytes());
				} catch (IllegalArgumentException e) {
					Files.write(new File(fromFp, base + ".err").toPath(), e.getMessage().getBytes());
				}
			}
		});
	}

	/** The folder's files with the ending that nobody has written to for a moment. */
	static File[] settled(File folder, String ending) {
		long before = System.currentTimeMillis() - 150;
		File[] files = folder.listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(ending) && f.lastModified() < before);
		return files == null ? new File[0] : files;
	}

	interface Step {
		void run() throws Exception;
	}

	/** What was done with a message, or an IllegalArgumentException with the reason it is refused. */
	interface Answer {
		String to(String message) throws IOException;
	}
}
