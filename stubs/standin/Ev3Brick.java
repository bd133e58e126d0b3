// Stand-in for an EV3 brick at the far end of its Bluetooth serial link (see the class comment).
package standin;

import com.alnolin.lms.ev3.comm.EV3Connection;
import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.PBrickType;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for an EV3 brick on the far end of its Bluetooth serial link. It reads the frames
 * the app writes to {@link #getOutputStream()} and answers on {@link #getInputStream()}: system
 * commands work on a small file system (download up to MEMORY bytes, listing with upper-case
 * MD5s, delete), direct commands are recorded and run as far as the app uses them (program
 * load/start/stop, archive unpack, brick version and sensor reads, memory writes into the running
 * program). A reply goes out only once the app reads the link, and only for frames that ask for
 * one.
 */
public class Ev3Brick {
	public static final String NAME = "EV3";
	public static final String ADDRESS = "00:16:53:40:00:01";
	/** The user memory a download must fit in; a larger one is refused with a size error. */
	public static final int MEMORY = 6 * 1024 * 1024;

	private volatile Pipe toApp;
	private volatile Pipe fromApp;
	private volatile boolean iosMode;

	private final Map<String, byte[]> files = new TreeMap<String, byte[]>();
	private final Map<Integer, Object> handles = new HashMap<Integer, Object>();
	private int nextHandle;
	private final List<String> started = new ArrayList<String>();
	private final List<String> unpacked = new ArrayList<String>();
	private final List<byte[]> directCommands = new ArrayList<byte[]>();
	private final Map<Integer, Float> sensors = new HashMap<Integer, Float>();
	private final byte[] programGlobals = new byte[1024];
	private final String[] versions = {"V0.60", "V1.09H", "1217", "Linux 2.6", "1216"};
	private String loaded, running;
	private int stops;

	// direct command being run
	private byte[] code, globals, locals;
	private int pc, refIndex;
	private byte[] refMem;
	private String text;

	public Ev3Brick() {
		reconnect();
	}

	/** Opens a new link to the brick, as a new Bluetooth connection does; the last one is closed. */
	public synchronized void reconnect() {
		if (toApp != null) {
			toApp.close();
			fromApp.close();
		}
		final Pipe in = fromApp = new Pipe();
		final Pipe out = toApp = new Pipe();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve(in, out);
			}
		}, "Ev3Brick");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Sets the brick's Bluetooth to iPhone/iPad mode (from the next link on): it then answers the
	 * app's first frame with a greeting in that protocol and answers none of its frames.
	 */
	public void setIosMode(boolean on) {
		iosMode = on;
	}

	/** Stream the app reads the brick's replies from. */
	public InputStream getInputStream() {
		return toApp;
	}

	/** Stream the app writes its frames to. */
	public OutputStream getOutputStream() {
		return fromApp.writer;
	}

	/** The link as the connection Ev3Client.connect and EV3CommServer.startEV3Server take. */
	public EV3Connection connection() {
		return new EV3Connection() {
			public PBrick getPBrick() {
				return new PBrick(PBrickType.EV3(), NAME, ADDRESS);
			}

			public boolean isConnected() {
				return !toApp.closed;
			}

			public int disconnect() {
				toApp.close();
				fromApp.close();
				return 0;
			}

			public InputStream getInputStream() {
				return toApp;
			}

			public OutputStream getOutputStream() {
				return fromApp.writer;
			}
		};
	}

	public synchronized Map<String, byte[]> getFiles() {
		return new TreeMap<String, byte[]>(files);
	}

	public synchronized void putFile(String path, byte[] content) {
		files.put(path, content);
	}

	/** Programs started in the user slot, in order. */
	public synchronized List<String> getStartedPrograms() {
		return new ArrayList<String>(started);
	}

	/** The program running in the user slot, or null. */
	public synchronized String getRunningProgram() {
		return running;
	}

	public synchronized int getStopCount() {
		return stops;
	}

	public synchronized List<String> getUnpackedArchives() {
		return new ArrayList<String>(unpacked);
	}

	/** Every direct command frame received, in order. */
	public synchronized List<byte[]> getDirectCommands() {
		return new ArrayList<byte[]>(directCommands);
	}

	/** Global memory of the program in the user slot, as memory writes left it. */
	public synchronized byte[] getProgramGlobals() {
		return programGlobals.clone();
	}

	/** Value (SI units) that a sensor read on this input port returns. */
	public synchronized void setSensorValue(int port, float value) {
		sensors.put(port, value);
	}

	/** Hardware, firmware, firmware build, OS and OS build versions, in that order. */
	public String[] getVersions() {
		return versions.clone();
	}

	public static String md5(byte[] content) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content);
			return String.format("%032X", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(Pipe fromApp, Pipe toApp) {
		DataInputStream in = new DataInputStream(fromApp);
		try {
			if (iosMode) {
				in.readUnsignedByte();
				toApp.awaitReader();
				toApp.writer.write(new byte[] {(byte) 0xFF, 0x55, 0x04, 0x00, 0x38, 0x00, 0x00, (byte) 0xC4});
				return;
			}
			while (true) {
				int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
				byte[] frame = new byte[length + 2];
				frame[0] = (byte) length;
				frame[1] = (byte) (length >> 8);
				in.readFully(frame, 2, length);
				byte[] reply = answer(frame);
				if (reply != null) {
					toApp.awaitReader();
					toApp.writer.write(reply);
				}
			}
		} catch (IOException e) {
			// link closed
		}
	}

	private synchronized byte[] answer(byte[] frame) {
		int type = frame[4] & 0xFF;
		boolean wantsReply = (type & 0x80) == 0;
		if ((type & 0x7F) == 0) {
			directCommands.add(frame);
			byte[] g = run(frame);
			return wantsReply ? reply(frame, 0x02, g) : null;
		}
		byte[] body = system(frame);
		return wantsReply ? reply(frame, body[0] == 0 ? 0x03 : 0x05, Arrays.copyOfRange(body, 1, body.length)) : null;
	}

	private static byte[] reply(byte[] frame, int type, byte[] payload) {
		byte[] r = new byte[5 + payload.length];
		int length = r.length - 2;
		r[0] = (byte) length;
		r[1] = (byte) (length >> 8);
		r[2] = frame[2];
		r[3] = frame[3];
		r[4] = (byte) type;
		System.arraycopy(payload, 0, r, 5, payload.length);
		return r;
	}

	/** Runs a system command; returns its status byte, then the reply from the command byte on. */
	private byte[] system(byte[] f) {
		int cmd = f[5] & 0xFF;
		ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
		switch (cmd) {
		case 0x92: { // BEGIN_DOWNLOAD
			int size = b.getInt(6);
			if (size > MEMORY) {
				return new byte[] {1, (byte) cmd, 9}; // SIZE_ERROR
			}
			int h = nextHandle++ & 0xFF;
			handles.put(h, new Download(string(f, 10), size));
			return new byte[] {0, (byte) cmd, 0, (byte) h};
		}
		case 0x93: { // CONTINUE_DOWNLOAD
			Object d = handles.get(f[6] & 0xFF);
			if (!(d instanceof Download)) {
				return new byte[] {1, (byte) cmd, 1, f[6]};
			}
			Download download = (Download) d;
			int n = Math.min(f.length - 7, download.data.length - download.received);
			System.arraycopy(f, 7, download.data, download.received, n);
			download.received += n;
			if (download.received == download.data.length) {
				files.put(download.path, download.data);
			}
			return new byte[] {0, (byte) cmd, 0, f[6]};
		}
		case 0x98: { // CLOSE_FILEHANDLE
			boolean known = handles.remove(f[6] & 0xFF) != null;
			return new byte[] {(byte) (known ? 0 : 1), (byte) cmd, (byte) (known ? 0 : 1)};
		}
		case 0x99: { // LIST_FILES
			byte[] listing = listing(string(f, 8));
			if (listing == null) {
				return new byte[] {1, (byte) cmd, 6};
			}
			int h = nextHandle++ & 0xFF;
			int n = Math.min(Math.min(b.getShort(6) & 0xFFFF, listing.length), 1012);
			if (n < listing.length) {
				handles.put(h, Arrays.copyOfRange(listing, n, listing.length));
			}
			ByteBuffer r = ByteBuffer.allocate(8 + n).order(ByteOrder.LITTLE_ENDIAN);
			r.put((byte) 0).put((byte) cmd).put((byte) 0).putInt(listing.length).put((byte) h).put(listing, 0, n);
			return r.array();
		}
		case 0x9A: { // CONTINUE_LIST_FILES
			Object rest = handles.get(f[6] & 0xFF);
			if (!(rest instanceof byte[])) {
				return new byte[] {1, (byte) cmd, 1};
			}
			byte[] left = (byte[]) rest;
			int n = Math.min(Math.min(b.getShort(7) & 0xFFFF, left.length), 1016);
			if (n < left.length) {
				handles.put(f[6] & 0xFF, Arrays.copyOfRange(left, n, left.length));
			} else {
				handles.remove(f[6] & 0xFF);
			}
			byte[] r = new byte[4 + n];
			r[1] = (byte) cmd;
			r[3] = f[6];
			System.arraycopy(left, 0, r, 4, n);
			return r;
		}
		case 0x9C: { // DELETE_FILE
			boolean known = files.remove(string(f, 6)) != null;
			return new byte[] {(byte) (known ? 0 : 1), (byte) cmd, (byte) (known ? 0 : 6)};
		}
		default:
			return new byte[] {1, (byte) cmd, 0x0A};
		}
	}

	/** Lines of a directory listing: "MD5 SIZE name" for files, "name/" for folders; null if none. */
	private byte[] listing(String path) {
		String dir = path.endsWith("/") ? path : path + "/";
		TreeSet<String> folders = new TreeSet<String>();
		StringBuilder lines = new StringBuilder();
		boolean found = false;
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			if (!e.getKey().startsWith(dir)) {
				continue;
			}
			found = true;
			String name = e.getKey().substring(dir.length());
			if (name.contains("/")) {
				folders.add(name.substring(0, name.indexOf('/') + 1));
			} else {
				lines.append(md5(e.getValue())).append(' ')
						.append(String.format("%08X", e.getValue().length)).append(' ').append(name).append('\n');
			}
		}
		for (String folder : folders) {
			lines.append(folder).append('\n');
		}
		return found ? lines.toString().getBytes(StandardCharsets.ISO_8859_1) : null;
	}

	/** Unpacks a .raf archive (tar.gz) on the brick into the folder it lies in. */
	private void unpack(String path) {
		byte[] archive = files.get(path);
		if (archive == null) {
			return;
		}
		String dir = path.substring(0, path.lastIndexOf('/') + 1);
		byte[] header = new byte[512];
		try {
			DataInputStream tar = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(archive)));
			while (true) {
				tar.readFully(header);
				String name = string(Arrays.copyOf(header, 100), 0);
				if (name.isEmpty()) {
					return;
				}
				byte[] content = new byte[Integer.parseInt(new String(header, 124, 12, StandardCharsets.ISO_8859_1).trim(), 8)];
				tar.readFully(content);
				tar.readFully(new byte[-content.length & 511]);
				if (header[156] == '0' || header[156] == 0) {
					files.put(dir + name, content);
				}
			}
		} catch (IOException e) {
			// a broken archive unpacks as far as it is whole
		}
	}

	private static String string(byte[] f, int at) {
		int end = at;
		while (end < f.length && f[end] != 0) {
			end++;
		}
		return new String(f, at, end - at, StandardCharsets.ISO_8859_1);
	}

	/** Runs the byte codes of a direct command; returns its global memory. */
	private byte[] run(byte[] frame) {
		globals = new byte[(frame[5] & 0xFF) | ((frame[6] & 0x03) << 8)];
		locals = new byte[(frame[6] & 0xFF) >> 2];
		code = frame;
		pc = 7;
		while (pc < code.length && step()) {
		}
		return globals;
	}

	/** Runs one instruction; false for one this stand-in does not know (the rest is skipped). */
	private boolean step() {
		int op = code[pc++] & 0xFF;
		switch (op) {
		case 0x02: // PROGRAM_STOP slot
			if (operand() == 1) {
				stops++;
				running = null;
			}
			return true;
		case 0xC0: // FILE LOAD_IMAGE slot name size ip
			if (operand() != 8) {
				return false;
			}
			operand();
			operand();
			loaded = text;
			operand();
			operand();
			return true;
		case 0x03: // PROGRAM_START slot size ip debug
			if (operand() == 1) {
				started.add(loaded);
				running = loaded;
				Arrays.fill(programGlobals, (byte) 0);
			}
			operand();
			operand();
			operand();
			return true;
		case 0xC6: // FILENAME UNPACK name
			if (operand() != 0x16) {
				return false;
			}
			operand();
			unpacked.add(text);
			unpack(text);
			return true;
		case 0x81: { // UI_READ GET_xx_VERS/BUILD length destination
			int slot = Arrays.asList(9, 10, 11, 3, 12).indexOf(operand());
			if (slot < 0) {
				return false;
			}
			int length = operand();
			operand();
			byte[] v = versions[slot].getBytes(StandardCharsets.ISO_8859_1);
			int n = Math.min(v.length, length - 1);
			System.arraycopy(v, 0, refMem, refIndex, n);
			refMem[refIndex + n] = 0;
			return true;
		}
		case 0x99: { // INPUT_DEVICE READY_SI layer port type mode count values...
			if (operand() != 0x1D) {
				return false;
			}
			operand();
			Float value = sensors.get(operand());
			operand();
			operand();
			for (int i = operand(); i > 0; i--) {
				operand();
				ByteBuffer.wrap(refMem, refIndex, 4).order(ByteOrder.LITTLE_ENDIAN)
						.putFloat(value == null ? 0f : value);
			}
			return true;
		}
		case 0x30: { // MOVE8_8 source destination
			int value = operand();
			operand();
			refMem[refIndex] = (byte) value;
			return true;
		}
		case 0x7E: { // MEMORY_WRITE slot object offset size source
			int slot = operand();
			operand();
			int offset = operand();
			int size = operand();
			operand();
			if (slot == 1) {
				System.arraycopy(refMem, refIndex, programGlobals, offset, size);
			}
			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * Decodes one operand: returns a constant's value, or a variable's first byte with refMem and
	 * refIndex pointing at it; a string constant is left in text.
	 */
	private int operand() {
		int b = code[pc++] & 0xFF;
		refMem = null;
		text = null;
		if ((b & 0x80) == 0) {
			if ((b & 0x40) == 0) {
				return (b & 0x20) != 0 ? (b & 0x3F) - 64 : b & 0x1F;
			}
			return variable((b & 0x20) != 0, b & 0x1F);
		}
		int follow = b & 0x07;
		if ((b & 0x40) == 0 && follow == 4) {
			text = string(code, pc);
			pc += text.length() + 1;
			return 0;
		}
		ByteBuffer v = ByteBuffer.wrap(code).order(ByteOrder.LITTLE_ENDIAN);
		int value = follow == 1 ? code[pc] : follow == 2 ? v.getShort(pc) : v.getInt(pc);
		pc += follow == 3 ? 4 : follow;
		return (b & 0x40) == 0 ? value : variable((b & 0x20) != 0, value);
	}

	private int variable(boolean global, int index) {
		refMem = global ? globals : locals;
		refIndex = index;
		return refMem[index];
	}

	private static final class Download {
		final String path;
		final byte[] data;
		int received;

		Download(String path, int size) {
			this.path = path;
			this.data = new byte[size];
		}
	}

	/**
	 * One direction of the link: bytes written come out of read in order, read waits for them.
	 * Any thread may write, and an interrupted reader gets an InterruptedIOException.
	 */
	private static final class Pipe extends InputStream {
		private byte[] buffer = new byte[0];
		private int pos;
		private volatile boolean closed;
		private boolean reading;

		final OutputStream writer = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				synchronized (Pipe.this) {
					if (closed) {
						throw new IOException("Link closed");
					}
					byte[] joined = Arrays.copyOfRange(buffer, pos, buffer.length + len);
					System.arraycopy(b, off, joined, buffer.length - pos, len);
					buffer = joined;
					pos = 0;
					Pipe.this.notifyAll();
				}
			}

			@Override
			public void close() {
				Pipe.this.close();
			}
		};

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			reading = true;
			notifyAll();
			try {
				while (pos == buffer.length && !closed) {
					wait();
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			if (pos == buffer.length) {
				return -1;
			}
			int n = Math.min(len, buffer.length - pos);
			System.arraycopy(buffer, pos, b, off, n);
			pos += n;
			return n;
		}

		@Override
		public synchronized int available() {
			return buffer.length - pos;
		}

		@Override
		public synchronized void close() {
			closed = true;
			notifyAll();
		}

		/** Waits until the app has started reading (it skips what came before). */
		synchronized void awaitReader() throws InterruptedIOException {
			try {
				while (!reading && !closed) {
					wait();
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
	}
}
