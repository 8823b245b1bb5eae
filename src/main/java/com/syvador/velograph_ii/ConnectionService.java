/*
 * Defines the state codes, command bytes and abstract operations shared by connection services,
 * plus an HDLC-style framer. Received bytes go into in_buffer at offsets handed out by
 * NotIncrementedOffset. Repeated ProcessNextInData calls then move one unescaped frame at a time
 * into conv_in_buffer, and hdlc_out_processed frames outgoing payloads.
 */
package com.syvador.velograph_ii;

public abstract class ConnectionService {
	// Common commands
	public static final byte CMD_PUT = 0x03;
	public static final byte CMD_REQ = 0x04;
	// Common submodule commands
	public static final byte SUBM_CMD_PUT = (byte)0x85;
	public static final byte SUBM_CMD_REQ = 0x05;

	/**
	 * Widens a signed byte to the range 0..255, so -1 becomes 255.
	 */
	public static char FromUnsigned(byte val) {
		int ret = val;
		if (val < 0) {
			ret += 256;
		}
		return (char)ret;
	}

	/**
	 * Narrows to a byte written as signed: 200 (0xC8) becomes -56, while 0..127 pass through
	 * unchanged.
	 */
	static public byte ToUnsigned(int val) {
		int ret = val;
		if (val >= 0x0080 && (val & 0x00FF) <= 0x00FF) {
			ret = -256 + ret;
		}

		return (byte)ret;
	}

	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0;               // we're doing nothing
	public static final int STATE_CONNECTING = 2;         // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3;          // now connected to a remote device
	public static final int STATE_FAULTY_DATA = 4;

	
	public abstract int getState();

	protected abstract void setState(int state);

	// stop all operations and close all connections. Stop other threads
	public abstract void stop();

	public abstract boolean PutDataToDevice(byte cmd, byte[] data);

	abstract public void GetDataFromDevice(byte ch); // Should passes received data bytes to handling thread


	protected class HDLC_DataProcessor {
		final byte PPP_FRAME = 0x7E;
		final byte PPP_ESCAPE = 0x7D;
		final byte PPP_ESCAPE_BIT = 0x20;

		public final int MaxBufferLen = 2048;
		public byte in_buffer[];
		int conv_in_length;
		public byte conv_in_buffer[];
		int in_buf_offset = 0;
		public byte out_buffer[];

		protected HDLC_DataProcessor() {
			in_buffer = new byte[MaxBufferLen];
			conv_in_buffer = new byte[MaxBufferLen];
			out_buffer = new byte[MaxBufferLen];
			conv_in_length = 0;
		}

		/**
		 * Hands out the place where the next size bytes go. If they would reach 2048 the buffer
		 * restarts at 0 and unread bytes are dropped: offset 2000 with size 100 returns 0 and sets
		 * the offset to 100.
		 */
		public int NotIncrementedOffset(int size) {
			int ret = in_buf_offset;
			in_buf_offset += size;
			if (in_buf_offset >= MaxBufferLen) {
				in_buf_offset = size;
				ret = 0;
			}
			return ret;
		}

		// Returns true if data recepted
		boolean ProcessNextInData() {
			// Unescapes the bytes between the first two flags into conv_in_buffer, sets
			// conv_in_length, and shifts the remainder forward; false means no complete frame is
			// buffered yet.
			int i_start = 0;
			int i = i_start;
			for (; i < in_buf_offset; ++i) {
				if (in_buffer[i] == PPP_FRAME) {
					break;
				}
			}
			if (i == in_buf_offset) {
				return false;
			}
			i++;
			i_start = i;
			for (; i < in_buf_offset; ++i) {
				if (in_buffer[i] == PPP_FRAME) {
					break;
				}
			}
			if (i >= in_buf_offset) {
				return false;
			}

			int i_stop = i;
			// For adjacent flags only the opening flag is dropped, so the closing one can start
			// the next frame.
			if (i_start == i_stop) {
				// Empty frame detected
				in_buf_offset -= i_stop;
				if (in_buf_offset > 0) {
					System.arraycopy(in_buffer, i_stop, in_buffer, 0, in_buf_offset);
				} else {
					in_buf_offset = 0;
				}

				conv_in_length = 0;
				return true;
			}

			conv_in_length = 0;
			for (i = i_start; i < i_stop; ) {
				if (in_buffer[i] == PPP_ESCAPE) {
					// A trailing escape with nothing after it is discarded.
					if (i + 1 >= i_stop) {
						break;
					}
					conv_in_buffer[conv_in_length++] = (byte) (in_buffer[i + 1] ^ PPP_ESCAPE_BIT);
					i += 2;
				} else {
					conv_in_buffer[conv_in_length++] = in_buffer[i];
					++i;
				}
			}

			in_buf_offset -= i_stop + 1;
			System.arraycopy(in_buffer, i_stop + 1, in_buffer, 0, in_buf_offset);
			return true;
		}

		/**
		 * Escapes flag and escape bytes between two flags, so 0x7E becomes 0x7D 0x5E. b must be
		 * short enough that 2·length+2 fits in out_buffer.
		 */
		byte[] hdlc_out_processed(byte[] b) {
			int j = 0;
			out_buffer[j++] = PPP_FRAME;
			for (int i = 0; i < b.length; ++i) {
				if ( b[i] != PPP_FRAME && b[i] != PPP_ESCAPE) {
					out_buffer[j++] = b[i];
				} else {
					out_buffer[j++] = PPP_ESCAPE;
					out_buffer[j++] = (byte)(b[i] ^ PPP_ESCAPE_BIT);
				}
			}
			out_buffer[j++] = PPP_FRAME;

			byte[] ret = new byte[j];
			System.arraycopy(out_buffer, 0, ret, 0, j);
			return ret;
		}

		void Copy(HDLC_DataProcessor src) {
			in_buf_offset = src.in_buf_offset;
			System.arraycopy(src.in_buffer, 0, in_buffer, 0, MaxBufferLen);
			conv_in_length = src.conv_in_length;
			System.arraycopy(src.conv_in_buffer, 0, conv_in_buffer, 0, MaxBufferLen);
		}
	}
}
