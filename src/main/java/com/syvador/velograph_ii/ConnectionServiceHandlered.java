package com.syvador.velograph_ii;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ConnectionServiceHandlered extends ConnectionService {
	// Used to write commands to connected device
	protected class BasicConnectedThread extends Thread {
		protected final ByteBuffer res_write_buf; // Buffer for sending READ command HDLC package
		protected byte[] res_write_buffer;

		HDLC_DataProcessor hdlc_processor;

		BasicConnectedThread() {
			hdlc_processor = new HDLC_DataProcessor();
			res_write_buf = ByteBuffer.allocate(6);
			res_write_buf.order(ByteOrder.LITTLE_ENDIAN);
			res_write_buffer = res_write_buf.array();
		}
		
		public void cancel() {
			res_write_buffer = null;
			res_write_buf.clear();
		}

		/**
		 * Drains every complete frame now buffered. Frames shorter than 4 bytes, or failing the
		 * check over all but their last two bytes, are skipped.
		 */
		protected void check_send_res_data() {
			boolean fl = true;
			boolean data_sent = false;
			while (fl) {
				fl = hdlc_processor.ProcessNextInData();
				if (!fl || hdlc_processor.conv_in_length < 4)
					continue;

				if (FCS16Calculator.checkfcs16(hdlc_processor.conv_in_buffer, 0, hdlc_processor.conv_in_length - 2) == false) {
					continue;
				}

				byte msg_type = hdlc_processor.conv_in_buffer[0];
				byte msg_seq_num = hdlc_processor.conv_in_buffer[1];
				// send received data to GUI (message 3: data read)
				Message message;
				switch (msg_type) {
				case SUBM_CMD_PUT:
					// Type and sequence number are sign-extended by the int cast, so SUBM_CMD_PUT
					// arrives as arg1 = -123.
					message = mHandler.obtainMessage(3
							, (int)msg_type, (int)msg_seq_num);
					mHandler.sendMessage(message);
					break;
				case ConnectionService.SUBM_CMD_REQ:
					// Only the first REQ reply in each call is forwarded. Later ones are dropped.
					if (! data_sent && hdlc_processor.conv_in_length >= 6) {
						// Payload lies between the 4-byte header and the 2-byte trailer, e.g. a
						// 10-byte frame yields 4 bytes.
						byte[] sendbuf = new byte[hdlc_processor.conv_in_length - 6];
						System.arraycopy(hdlc_processor.conv_in_buffer, 4, sendbuf, 0, hdlc_processor.conv_in_length - 6);
						message = mHandler.obtainMessage(3
								, (int)msg_type, (int)msg_seq_num, sendbuf);
						mHandler.sendMessage(message);
						data_sent = true;
					}
					break;
				default:
					break;
				}

			}
		}

		/**
		 * Layout is CMD_PUT, cmd, little-endian 16-bit length, data, then two reserved bytes
		 * filled by addfcs16. Three data bytes give a 9-byte packet. Lengths above 65535 are
		 * truncated by the char cast.
		 */
		protected byte[] generate_write_cmd(byte cmd, byte[] data) {
			final ByteBuffer new_write_buf = ByteBuffer.allocate(data.length + 6);
			new_write_buf.order(ByteOrder.LITTLE_ENDIAN);
			new_write_buf.put(CMD_PUT);
			new_write_buf.put(cmd);
			new_write_buf.putChar((char)data.length);
			byte[] new_write_buffer = new_write_buf.array();


			System.arraycopy(data, 0, new_write_buffer, 4, data.length);
			FCS16Calculator.addfcs16(new_write_buffer, 0, 4 + data.length);

			return new_write_buffer;
		}

		/**
		 * Overwrites the shared res_write_buffer in place, so it must not be called after
		 * cancel(). The position is reset because each relative put advances it.
		 */
		protected void generate_write_for_read_cmd(byte cmd) {
			res_write_buf.position(0);
			res_write_buf.put(CMD_REQ);
			res_write_buf.put(cmd);
			res_write_buf.putChar((char) 0);
			FCS16Calculator.addfcs16(res_write_buffer, 0, 4);
		}
	}

	// The Handler that gets information back from the ConnectionService
	protected final Handler mHandler;
	// Local state of works
	protected int mState = ConnectionService.STATE_NONE;

	
	public ConnectionServiceHandlered(Handler handler) {
		super();
		mHandler = handler;
	}

	// Set the current state of the connection service
	protected void setState(int state) {
		mState = state;
	
		// Give the new state to the Handler so the UI Activity can update (message 1: state change)
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public int getState() {
		return mState;
	}
	
	// Indicate that the connection was lost and stop the service
	protected void connectionLost() {
		// Send a failure message back to the Activity (message 6: toast)
		Message msg = mHandler.obtainMessage(6);
		Bundle bundle = new Bundle();
		bundle.putString("TOAST", "Unable to connect device");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		
		this.stop();
	}

	
}
