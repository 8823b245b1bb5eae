/*
 * Keeps one Bluetooth RFCOMM link to a device chosen by address. connect() checks state and
 * adapter, then starts a ConnectThread that tries a secure UUID socket, a channel-1 socket made by
 * reflection, and an insecure UUID socket in turn. The first socket to connect goes to a
 * ConnectedThread, which polls its input into hdlc_processor's buffer once the state is
 * STATE_CONNECTED. Writes happen only while connected. StopOldThreads tears both threads down,
 * with is_connecting, is_stopping and mState shared between the caller and the worker threads;
 * errors reach the handler as message 6 with text under "TOAST".
 */
package com.syvador.velograph_ii;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothConnectionService  extends ConnectionServiceHandlered
{
    /**
     * One UUID serves both the first secure socket and the last insecure socket attempt.
     */
    private static final UUID MY_UUID       = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Filled from device.getName() on connect, or "" when no device is returned; null before the
     * first connect and left unchanged by stop().
     */
    private              String device_name;
    /**
     * Null on hardware without Bluetooth; connect() checks this before any use.
     */
    private final        BluetoothAdapter mAdapter;

    /**
     * Cleared by ConnectThread itself after a failed attempt that was not cancelled, otherwise by
     * StopOldThreads; after a successful connect it stays set until the next StopOldThreads.
     */
    private ConnectThread   mConnectThread    = null;
    /**
     * Set only by ConnectThread.run after a socket connects, and cleared only by StopOldThreads.
     */
    private ConnectedThread mConnectedThread  = null;
    /**
     * Re-entry guard for StopOldThreads.
     */
    private boolean         is_stopping       = false;
    /**
     * Set true just before a ConnectThread is created; cleared on success, after a failed
     * uncancelled attempt, and at the start of StopOldThreads. Together with the STATE_CONNECTING
     * check it turns a second connect() into a no-op while one is running.
     */
    private boolean         is_connecting     = false;

//-------------------------------------------------------------------------------------
    public BluetoothConnectionService(Handler handler)
    {
        super(handler);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }
//-------------------------------------------------------------------------------------
public void connect(String address)
{
    // Returns at once; the outcome arrives later through setState and handler messages. Duplicate
    // calls while connecting or connected are ignored before any thread is touched.
    android.util.Log.d("BLUETOOTH", "connect() called with address: " + address);
    
    // Предотвращаем множественные попытки подключения одновременно
    if (is_connecting || mState == STATE_CONNECTING)
    {
        android.util.Log.w("BLUETOOTH", "Connection already in progress, ignoring duplicate connect() call");
        return;
    }
    
    // Если уже подключено, не пытаемся подключиться снова
    if (mState == STATE_CONNECTED)
    {
        android.util.Log.d("BLUETOOTH", "Already connected, ignoring connect() call");
        return;
    }
    
    // Runs before the adapter checks, so threads left from an earlier session are torn down even
    // when this attempt then fails.
    StopOldThreads();
    
    // Проверяем, что BluetoothAdapter инициализирован
    if (mAdapter == null) {
        android.util.Log.e("BLUETOOTH", "BluetoothAdapter is null, cannot connect");
        setState(STATE_NONE);
        return;
    }
    
    if (!mAdapter.isEnabled()) {
        android.util.Log.e("BLUETOOTH", "BluetoothAdapter is not enabled");
        setState(STATE_NONE);
        return;
    }
    
    // This only yields a device object for the address; whether the device can be reached is found
    // out in ConnectThread.run.
    BluetoothDevice device = mAdapter.getRemoteDevice(address);
    // Проверяем, что устройство найдено
    if (device != null) {
        device_name = device.getName();
        android.util.Log.d("BLUETOOTH", "Device found: " + device_name + " (" + address + ")");
        
        // Устанавливаем флаг подключения ПЕРЕД созданием ConnectThread
        is_connecting = true;
        
        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(device);
        // The state must be CONNECTING before start(): otherwise run() could set STATE_CONNECTED
        // first, and this call would then overwrite it.
        setState(STATE_CONNECTING);
        mConnectThread.start();
    } else {
        android.util.Log.e("BLUETOOTH", "Device is null for address: " + address);
        device_name = "";
        setState(STATE_NONE);
    }
}
    //-------------------------------------------------------------------------------------
    @Override
    public void stop()
    {
        // Both threads are gone before the state is reported as STATE_NONE.
        StopOldThreads();
        setState(STATE_NONE);
    }
//-------------------------------------------------------------------------------------
    public String GetDeviceName()
    {
        // Null until the first connect(); "" if the last lookup returned no device.
        return device_name;
    }
//-------------------------------------------------------------------------------------
protected void StopOldThreads()
{
    // Предотвращаем множественные вызовы
    if (is_stopping)
    {
        android.util.Log.d("BLUETOOTH", "StopOldThreads() already in progress, skipping");
        return;
    }
    
    android.util.Log.d("BLUETOOTH", "StopOldThreads() called");
    // Held for the whole teardown so a nested or repeated call returns at once.
    is_stopping = true;
    // Cleared here so the connect() that follows a teardown is not rejected as a duplicate.
    is_connecting = false;
    
    // КРИТИЧНО: Используем interrupt() для принудительного завершения ConnectThread
    ConnectThread connectThread = mConnectThread;
    if (connectThread != null)
    {
        android.util.Log.d("BLUETOOTH", "Stopping ConnectThread...");
        if (!connectThread.isInterrupted())
        {
            connectThread.interrupt();
            try
            {
                // Ждем завершения ConnectThread перед продолжением
                connectThread.join(1000); // Ждем максимум 1 секунду
                android.util.Log.d("BLUETOOTH", "ConnectThread joined");
            }
            catch (InterruptedException e)
            {
                android.util.Log.w("BLUETOOTH", "Interrupted while waiting for ConnectThread: " + e.getMessage());
            }
        }
        // Also sets canceled, so the thread's later checks leave mConnectThread, is_connecting and
        // the state alone.
        connectThread.cancel();
    }

    if (mConnectedThread != null)
    {
        // This must come before the join, because ConnectedThread.run loops while mState is
        // STATE_CONNECTED; without it the join would not return. It is written directly rather
        // than through setState, and stop() follows with setState.
        mState = STATE_NONE; // Устанавливаем состояние отключения ПЕРЕД закрытием потока
        try
        {
            // Ждем завершения ConnectedThread перед закрытием сокета
            mConnectedThread.join();
        }
        catch (InterruptedException e)
        {
        }
        // The socket is closed only after the read loop has ended.
        mConnectedThread.cancel();
        mConnectedThread = null;
    }
    
    // Re-read because run() may have cleared it meanwhile; a second cancel() on the same thread
    // only sets canceled again, since curSocket is already null.
    if (mConnectThread != null)
    {
        mConnectThread.cancel();
        mConnectThread = null;
    }
    
    is_stopping = false;
}
    //-------------------------------------------------------------------------------------
    @Override
    public boolean PutDataToDevice(byte cmd_id, byte []data)
    {
        // Returns false without writing when not connected; while connected, mConnectedThread has
        // been set by ConnectThread.run.
        if(mState != STATE_CONNECTED)
            return false;

        return mConnectedThread.write(cmd_id, data);
    }
    //-----------------------------------------------------------------------------------
    @Override
    public void GetDataFromDevice(byte reg_id)
    {
        if(mState != STATE_CONNECTED)
            return;

        // Sends the read request only; any bytes the device sends back are picked up by
        // ConnectedThread.run.
        mConnectedThread.write_for_read(reg_id);
    }
    //=====================================================================================
    private class ConnectThread extends Thread // other classes cannot use it
    {
        /**
         * The device is fixed for the thread's life, so each attempt needs a new ConnectThread.
         */
        private BluetoothDevice cur_device;
        /**
         * Holds the socket only while connecting; it is nulled once handed to ConnectedThread, so
         * cancel() then leaves that socket alone.
         */
        BluetoothSocket curSocket;
        /**
         * Volatile because cancel() is called from another thread while run() reads the flag
         * between steps.
         */
        private volatile boolean canceled = false;


        public ConnectThread(BluetoothDevice device)
        {
            cur_device = device;
            curSocket = null;
        }
    //-------------------------------------------------------------------------------------
    private void nullSockAndThread() // cur. class only
    {
        curSocket        = null;
        if (canceled)
            return;
        mConnectThread   = null;
        is_connecting    = false;
    }
//-------------------------------------------------------------------------------------
@Override
public void run()
{
    android.util.Log.d("BLUETOOTH", "ConnectThread.run() started for device: " + 
        cur_device.getName() + " (" + cur_device.getAddress() + ")");
    
    // Cancel discovery because it otherwise slows down the connection.
    mAdapter.cancelDiscovery();
    android.util.Log.d("BLUETOOTH", "Discovery cancelled");

    try
    {
        android.util.Log.d("BLUETOOTH", "Creating RFCOMM socket with UUID: " + MY_UUID);
        // Throws IOException if the socket cannot be created; that case is handled below without
        // trying the other methods.
        curSocket = cur_device.createRfcommSocketToServiceRecord(MY_UUID);
        android.util.Log.d("BLUETOOTH", "Socket created successfully");
    }
    catch (IOException e)
    {
        android.util.Log.e("BLUETOOTH", "Socket create() failed: " + e.getMessage(), e);
        // Отправляем информацию об ошибке пользователю
        Message msg = mHandler.obtainMessage(6);
        Bundle bundle = new Bundle();
        bundle.putString("TOAST", "Socket create() failed: " + e.getMessage());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        nullSockAndThread();
        if (!canceled)
            setState(STATE_NONE);
        return;
    }

    // Подключаемся к устройству
    try
    {
        android.util.Log.d("BLUETOOTH", "Attempting to connect socket...");
        // Blocks until connected or failed; a close from cancel() on another thread also ends it,
        // with an IOException caught here.
        curSocket.connect();
        android.util.Log.d("BLUETOOTH", "Socket connected successfully!");
    }
    catch (IOException e)
    {
        android.util.Log.w("BLUETOOTH", "First connect attempt failed: " + e.getMessage() + ", trying fallback method...");
        // Пытаемся закрыть сокет при ошибке
        if (curSocket != null)
        {
            try
            {
                curSocket.close();
            }
            catch (IOException closeException)
            {
                android.util.Log.w("BLUETOOTH", "Error closing socket: " + closeException.getMessage());
            }
            curSocket = null;
        }

        // A stop() during the first attempt ends the thread here instead of starting the
        // fallbacks.
        if (canceled)
        {
            nullSockAndThread();
            return;
        }

        // Пытаемся использовать альтернативный метод подключения (fallback)
        try
        {
            android.util.Log.d("BLUETOOTH", "Trying fallback connection method...");
            // Any failure of the reflective lookup, the invoke or the connect is caught as
            // Exception e2 and leads to the insecure attempt.
            Method m = cur_device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
            // Opens the socket on RFCOMM channel 1 directly, instead of by UUID.
            curSocket = (BluetoothSocket) m.invoke(cur_device, 1);
            curSocket.connect();
            android.util.Log.d("BLUETOOTH", "Socket connected successfully using fallback method!");
        }
        catch (Exception e2)
        {
            android.util.Log.e("BLUETOOTH", "Fallback connect also failed: " + e2.getMessage(), e2);
            if (curSocket != null)
            {
                try
                {
                    curSocket.close();
                }
                catch (IOException e3)
                {
                    android.util.Log.w("BLUETOOTH", "Error closing fallback socket: " + e3.getMessage());
                }
                curSocket = null;
            }
            
            if (canceled)
            {
                nullSockAndThread();
                return;
            }

            // Попытка с другим методом (insecure connection)
            try
            {
                android.util.Log.d("BLUETOOTH", "Trying insecure socket method...");
                // An insecure RFCOMM socket does not require an authenticated, encrypted link.
                curSocket = cur_device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                curSocket.connect();
                android.util.Log.d("BLUETOOTH", "Socket connected successfully using insecure method!");
            }
            catch (IOException e4)
            {
                android.util.Log.e("BLUETOOTH", "All connection methods failed. Last error: " + e4.getMessage(), e4);
                if (curSocket != null)
                {
                    try
                    {
                        curSocket.close();
                    }
                    catch (IOException e5)
                    {
                        android.util.Log.w("BLUETOOTH", "Error closing insecure socket: " + e5.getMessage());
                    }
                }
                
                // Отправляем сообщение пользователю
                Message msg = mHandler.obtainMessage(6);
                Bundle bundle = new Bundle();
                // The text quotes e, the exception from the first attempt, while the log line
                // above records e4 from the last one.
                bundle.putString("TOAST", "Error during connect: " + e.getMessage() + ". Device may be busy or out of range.");
                msg.setData(bundle);
                mHandler.sendMessage(msg);

                nullSockAndThread();
                if (!canceled)
                    setState(STATE_NONE);
                return;
            }
        }
    }
    
    // Соединение установлено, запускаем ConnectedThread
    if (canceled)
    {
        // A stop() arrived after the socket connected, so cancel() closes the fresh socket instead
        // of starting a session.
        cancel();
        return;
    }
    try
    {
        android.util.Log.d("BLUETOOTH", "Creating ConnectedThread...");
        mConnectedThread = new ConnectedThread(curSocket);
        // After the handoff ConnectedThread owns the socket, and clearing curSocket keeps
        // ConnectThread.cancel() from closing it.
        curSocket = null;
        android.util.Log.d("BLUETOOTH", "Setting state to CONNECTED");
        // STATE_CONNECTED must be set before start(), since ConnectedThread.run exits as soon as
        // it finds any other state.
        setState(STATE_CONNECTED);
        // Сбрасываем флаг подключения перед запуском ConnectedThread
        is_connecting = false;
        android.util.Log.d("BLUETOOTH", "Starting ConnectedThread...");
        mConnectedThread.start();
        android.util.Log.d("BLUETOOTH", "Connection established successfully!");
    }
    catch (Exception e)
    {
        android.util.Log.e("BLUETOOTH", "Error creating ConnectedThread: " + e.getMessage(), e);
        // Any runtime failure while setting up the session ends it as not connected.
        setState(STATE_NONE);
        nullSockAndThread();
    }
}
    //-------------------------------------------------------------------------------------
    // Will cancel an in-progress connection, and close the socket
    public void cancel()
    {
        canceled = true;
        if(curSocket == null)
        {
            android.util.Log.d("BLUETOOTH", "ConnectThread.cancel() called but socket is already null");
            return; // Уже закрыт
        }
        android.util.Log.d("BLUETOOTH", "ConnectThread.cancel() closing socket");
        try
        {
            curSocket.close();
            android.util.Log.d("BLUETOOTH", "Socket closed successfully");
        }
        catch (IOException e)
        {
            android.util.Log.e("BLUETOOTH", "close() of connect socket failed: " + e.getMessage(), e);
            Message msg = mHandler.obtainMessage(6);
            Bundle bundle = new Bundle();
            bundle.putString("TOAST", "close() of connect socket failed: " + e.getMessage());
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
        curSocket = null;
    }
    }
    //=====================================================================================
private class ConnectedThread extends BasicConnectedThread
{
    private final BluetoothSocket mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;


    /**
     * Expects a socket that is already connected.
     */
    public ConnectedThread(BluetoothSocket socket)
    {
        super();
        mmSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the input and output streams, using temp objects because
        // member streams are final.
        try
        {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        }
        catch (IOException e)
        {
            // Сообщаем об ошибке
            Message msg = mHandler.obtainMessage(6);
            Bundle bundle = new Bundle();
            bundle.putString("TOAST", "temp sockets not created");
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }

        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }

    @Override
    public void run()
    {
        // Polls available() rather than blocking in read(), so mState is checked between each read
        // or 5 ms sleep and the loop stops once StopOldThreads sets STATE_NONE.
        int num_bytes=0;

        // Keep listening to the InputStream while connected
        while (mState == STATE_CONNECTED)
        {
            try
            {
                // Read from the InputStream
                if ((num_bytes = mmInStream.available()) > 0)
                {
                    // Ограничиваем чтение размером буфера
                    if (num_bytes >= 2048)
                    {
                        mmInStream.skip(num_bytes - 2047); // пропустить переполненный кусок

                        mmInStream.read(hdlc_processor.in_buffer, hdlc_processor.NotIncrementedOffset(2047), 2047);
                    }
                    else
                    {
                        // The byte count goes to hdlc_processor.NotIncrementedOffset, whose result
                        // is used as the write offset into in_buffer.
                        mmInStream.read(hdlc_processor.in_buffer, hdlc_processor.NotIncrementedOffset(num_bytes), num_bytes);
                    }

                    // Runs after each chunk is read, on this reader thread.
                    check_send_res_data();
                }
                else
                {
                    // An interrupt during this sleep ends the loop through the
                    // InterruptedException branch.
                    sleep(5);
                }
            }
            catch (IOException e)
            {
                // Если соединение было закрыто нарочно (mState == 0), не вызываем connectionLost
                if (mState != STATE_NONE)
                    connectionLost();
                break;
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
    }
    //-------------------------------------------------------------------------------------
    public boolean write(byte cmd_id, byte []data)
    {

        try
        {
            mmOutStream.write(hdlc_processor.hdlc_out_processed(generate_write_cmd(cmd_id, data)));
            return true;
        }
        catch (IOException e)
        {
            Message msg = mHandler.obtainMessage(6);
            Bundle bundle = new Bundle();
            bundle.putString("TOAST", "Exception on write " + e.getLocalizedMessage());
            msg.setData(bundle);
            mHandler.sendMessage(msg);
            return true;
        }

    }
    //----------------------------------------------------------------------------------

    protected void write_for_read(byte reg_id)
    {
        try
        {
            generate_write_for_read_cmd(reg_id);
            mmOutStream.write(hdlc_processor.hdlc_out_processed(res_write_buffer));
        }
        catch (IOException e)
        {
            Message msg = mHandler.obtainMessage(6);
            Bundle bundle = new Bundle();
            bundle.putString("TOAST", "Exception on read_wr " + e.getLocalizedMessage());
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }
    //-------------------------------------------------------------------------------------
    // Closes the socket and shuts down the connection
    @Override
    public void cancel()
    {
        try
        {
            mmSocket.close();
        }
        catch (IOException e)
        {
            Message msg = mHandler.obtainMessage(6);
            Bundle bundle = new Bundle();
            bundle.putString("TOAST", "close() of connect socket failed");
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
        super.cancel();
    }
    //-------------------------------------------------------------------------------------
    }
    //=====================================================================================
}
