/*
 * Implements a UDP channel bound to a fixed local port whose peer is learned from the first
 * datagram that arrives, not configured. open() binds the socket and calls reset(), which forgets
 * the peer, clears both buffers and starts ReadFirstPacketThread. That thread keeps receiving
 * until a datagram sets remoteServerAddr and remoteServerPort, then wakes threads blocked in
 * waitConnection() through the block monitor. After that, reads accept only that sender, and
 * flush() sends the write buffer to it as one datagram. close() clears the socket and the peer and
 * wakes waiters so they can fail.
 */
package ru.g4.phch2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.error.EChannelDisconnectedException;
import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.error.ETimeOutException;
import ru.g4.phch2.factory.ChannelParameters;

public class UDPDinamicChannel extends AbstractChannel {
	protected static final int WRITE_BUFFER_SIZE=Integer.parseInt(System.getProperty("ru.g4.phch2.UDPChannel.write_buffer_size", "1024"));
	protected static final int RECEIVE_BUFFER_SIZE=Integer.parseInt(System.getProperty("ru.g4.phch2.UDPChannel.receive_buffer_size", "4096"));
	protected boolean socketBroadcast=Boolean.parseBoolean(System.getProperty("ru.g4.phch2.UDPChannel.socket_broadcast", "true"));
	protected boolean socketReuse=Boolean.parseBoolean(System.getProperty("ru.g4.phch2.UDPChannel.socket_reuse", "false"));
	
	
	/**
	 * open() binds exactly this port with no fallback, so a bind failure propagates from open().
	 */
	protected int localServerPort;
	protected String remoteServerAddrStr;
	
	protected InetAddress remoteServerAddr=null; 
	/**
	 * Together with remoteServerAddr this holds the learned peer. The values -1 and null mean none
	 * yet, and isConnected() tests exactly these.
	 */
	protected int remoteServerPort=-1;
	
	protected volatile DatagramSocket localServerSocket;
	
	private BaseUDPParameters params;
	
	protected ByteArrayInputStream readBuffer=new ByteArrayInputStream(new byte[0]);
	protected Object readMutex=new Object();
	protected ByteArrayOutputStream writeBuffer=new ByteArrayOutputStream(WRITE_BUFFER_SIZE);
	protected Object writeMutex=new Object();
	
	private boolean autoflush=false;
	private long timeout=0;
	
	protected UDPDinamicChannel(BaseUDPParameters params){
		super(params);
		this.params=params;
		this.localServerPort=params.getLocalServerPort();
	}

	protected void readNextPacket() throws IOException{
		DatagramSocket socket=localServerSocket;
		if(socket==null)throw new EChannelDisconnectedException();
		// Datagrams from anyone but the peer are dropped, and the loop waits for the next one.
		while(true){
			DatagramPacket pack=new DatagramPacket(new byte[RECEIVE_BUFFER_SIZE],RECEIVE_BUFFER_SIZE);
			try{
				socket.receive(pack);
				log.debug("Пришёл пакет запоминаем адресс "+pack.getPort()+" "+pack.getAddress());
				// The first datagram seen while no peer is known defines the peer. The filter
				// below therefore accepts it, and its payload becomes the first readable data.
				if (remoteServerPort==-1||remoteServerAddr==null){
					remoteServerPort=pack.getPort();
					remoteServerAddr=pack.getAddress();
				}
			}catch(SocketTimeoutException e){
				throw new ETimeOutException();
			}
			synchronized (readMutex) {
				if(pack.getPort()==remoteServerPort&&pack.getAddress().equals(remoteServerAddr)){
					readBuffer=new ByteArrayInputStream(pack.getData(),0,pack.getLength());
					return;
				}
			}
		}
	}

	protected int available() throws IOException{
		synchronized (readMutex) {
			return readBuffer.available();
		}
	}

	protected synchronized void flush() throws IOException{
		if(!isOpen())throw new EChannelClosedException();
		// Writing needs only an open socket, but sending needs a learned peer. Before the first
		// datagram arrives, flush() throws here.
		if(!isConnected())throw new EChannelDisconnectedException();
		byte[] data;
		synchronized (writeMutex) {
			data=writeBuffer.toByteArray();
			writeBuffer.reset();
		}
		DatagramPacket pack=new DatagramPacket(data,data.length,remoteServerAddr,remoteServerPort);
		localServerSocket.send(pack);
	};

	/**
	 * Returns at most the rest of the current datagram, so one call never spans two datagrams.
	 * When readBuffer is empty, it blocks for the next datagram from the peer.
	 */
	protected int read(byte[] b, int off, int len) throws IOException{
		synchronized (readMutex) {
			if(readBuffer.available()<1)readNextPacket();
			return readBuffer.read(b, off, Math.min(len, readBuffer.available()));
		}
	};

	protected int read(byte[] b) throws IOException{
		return read(b,0,b.length);
	}

	protected int read() throws IOException{
		byte[] data=new byte[1];
		return read(data,0,data.length)>0?data[0]&0xFF:-1;
	}

	protected long skip(long n) throws IOException{
		synchronized (readMutex) {
			return readBuffer.skip(n);
		}
	}

	/**
	 * Bytes are buffered until WRITE_BUFFER_SIZE is reached or autoflush is on, then sent by
	 * flush(). Locking on this shares the monitor with the synchronized flush().
	 */
	protected void write(byte[] b, int off, int len) throws IOException{
		if(!isOpen())throw new EChannelClosedException();
		synchronized (this) {
			writeBuffer.write(b, off, len);
			if(writeBuffer.size()>=WRITE_BUFFER_SIZE||isWriteAutoflush()){
				flush();
			}
		}
	}

	protected void write(int b) throws IOException{
		byte[] data={(byte)b};
		write(data,0,data.length);
	}

	protected void write(byte[] b) throws IOException{
		write(b,0,b.length);
	}

	public synchronized void close() throws IOException{
		initLoggerParameters();
		if(localServerSocket!=null){
			localServerSocket.close();
			localServerSocket=null;
			// Forgetting the peer makes isConnected() false, so a later open() has to learn it
			// anew.
			remoteServerPort=-1;
			remoteServerAddr=null;
			remoteServerAddrStr=null;
			log.info("Закрыли UDP-сокет на "+localServerPort);
		}
		// Runs even when the channel was already closed. Threads in waitConnection() then see
		// isOpen() false and throw EChannelClosedException.
		notifyWaiters();
	}

	public synchronized void open() throws EOpenFailedException,
			IOException {
		initLoggerParameters();
		if(WRITE_BUFFER_SIZE<=0||RECEIVE_BUFFER_SIZE<=0)throw new EOpenFailedException("В системных свойствах заданы неверные настройки размеров буферов чтения/записи. WRITE_BUFFER_SIZE и RECEIVE_BUFFER_SIZE должны быть больше 0!");
		log.info("Открываем сокет...");
		localServerSocket=new DatagramSocket(localServerPort);
		long readTimeout=getReadTimeout();
		localServerSocket.setSoTimeout(readTimeout>0?(int)readTimeout:0);
		localServerSocket.setBroadcast(socketBroadcast);
		localServerSocket.setReuseAddress(socketReuse);
		// reset() starts the peer-reading thread, so it must come after the socket is assigned;
		// otherwise the thread's isOpen() check would end it at once.
		reset();
		log.info("... открыли UDP-сокет на "+localServerPort);
	}

	public void reset(){
		remoteServerAddr=null;
		remoteServerPort=-1;
		synchronized (readBuffer) {
			readBuffer=new ByteArrayInputStream(new byte[0]);
		}
		synchronized (writeBuffer) {
			writeBuffer.reset();
		}
		// Started after the buffers are cleared, so the first datagram it reads is kept.
		new ReadFirstPacketThread().start();
		super.reset();
	}

	private class ReadFirstPacketThread extends Thread{
		@Override
		public void run(){
			// Every IOException, including read timeouts, is ignored and the read is retried until
			// a peer is known or the channel is closed.
			while(!isConnected()&&isOpen()){
				try{
					readNextPacket();
				}catch(IOException e){
					//Ничего не делаем
				}
			}
			// Reached when a peer is known or the channel was closed. Either way, waiters recheck
			// their condition.
			notifyWaiters();
		}
	}
	
	public void setReadTimeout(long timeout) throws IOException{
		this.timeout=timeout<0?0:timeout;
		DatagramSocket socket=localServerSocket;
		if(socket!=null){
			socket.setSoTimeout((int)this.timeout);
		}
	}
	
	public ChannelParameters getParameters(){
		return params;
	}

	public long getReadTimeout(){
		return timeout;
	}

	public boolean isOpen(){
		return (localServerSocket!=null);
	}

	public boolean isConnected(){
		return (remoteServerAddr!=null&&remoteServerPort>0);
	}

	public boolean isWriteAutoflush(){
		return autoflush;
	}

	public void setWriteAutoflush(boolean autoflush){
		this.autoflush=autoflush;
	}
	
	/**
	 * Monitor used only to wait for and signal a learned peer or a close.
	 */
	private Object block=new Object();

	public boolean waitConnection(long timeout) throws EChannelClosedException,
			InterruptedException{
		// A timeout of zero or less means waiting without limit.
		if(timeout<=0){
			waitConnection();
			return true;
		}
		long start=System.currentTimeMillis();
		synchronized (block) {
			while((!isConnected()||!isOpen())&&System.currentTimeMillis()-start<timeout){
				// Waits in slices of timeout/8+1 ms and rechecks after each one. It stops once the
				// channel is connected and open, or once the timeout has elapsed; for a timeout of
				// 1000 the slice is 126 ms.
				block.wait(timeout/8+1);
			}
			if(!isOpen())throw new EChannelClosedException();
			return isConnected();
		}
	}

	/**
	 * Returns once a peer is known, or throws once the channel is closed. It relies on notifyWaiters()
	 * from the reader thread or from close().
	 */
	public void waitConnection() throws EChannelClosedException,
			InterruptedException{
		synchronized(block){
			while(!isConnected()&&isOpen()){
				block.wait();
			}
			if(!isOpen())throw new EChannelClosedException();
		}
	}
	
	private void notifyWaiters(){
		synchronized(block){
			block.notifyAll();
		}
	}

}
