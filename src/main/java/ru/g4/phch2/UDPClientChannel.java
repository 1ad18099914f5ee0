/*
 * Implements a physical channel over a UDP socket that talks to one fixed remote host and port.
 * open() binds the local socket and resolves the remote host name. The socket is bound on the
 * configured port, or on the first free port from a system-property list, or on any free port.
 * Writes collect in writeBuffer, and flush() sends its whole content as one datagram. Reads pull
 * one datagram at a time into readBuffer and serve bytes from it until it is empty. The socket
 * field doubles as the open flag, so open() must run before reads and writes, and close() clears
 * it.
 */
package ru.g4.phch2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.error.EChannelDisconnectedException;
import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.error.ETimeOutException;
import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.phch2.factory.PhysicalChannelManager;
import ru.g4.utils.log.LoggingUtils;

public class UDPClientChannel extends AbstractChannel {
	
	/**
	 * Read once at class load, so a non-numeric property makes class initialisation fail, while
	 * zero or negative values are rejected later by open(). When writeBuffer reaches this size,
	 * write() sends it.
	 */
	protected static final int WRITE_BUFFER_SIZE=Integer.parseInt(System.getProperty("ru.g4.phch2.UDPChannel.write_buffer_size", "1024"));
	/**
	 * Length of the array each received datagram is copied into; longer payloads are cut to this
	 * length.
	 */
	protected static final int RECEIVE_BUFFER_SIZE=Integer.parseInt(System.getProperty("ru.g4.phch2.UDPChannel.receive_buffer_size", "4096"));
	protected boolean socketBroadcast=Boolean.parseBoolean(System.getProperty("ru.g4.phch2.UDPChannel.socket_broadcast", "true"));
	protected boolean socketReuse=Boolean.parseBoolean(System.getProperty("ru.g4.phch2.UDPChannel.socket_reuse", "false"));
	
	/**
	 * Строка с перечислением через «,» номеров портов, которые возможны для создания клиентского соекта<br/>
	 * ru.g4.phch2.UDPClientChannel.available_ports
	 */
	private String availablePortsStr;
	{
		// Instance initialisers run in textual order before the constructor body. So this string
		// and availablePortSet, declared at the end of the class, are both ready when the
		// constructor calls initAvailablePort().
		availablePortsStr = System.getProperty("ru.g4.phch2.UDPClientChannel.available_ports","");
	};
	
	/**
	 * -1 means no fixed local port. open() overwrites it with the port actually bound, and close()
	 * sets it back to -1, so after a close the next open() chooses a port again.
	 */
	protected int localServerPort;
	protected String remoteServerAddrStr;
	
	protected InetAddress remoteServerAddr=null;
	protected int remoteServerPort=-1;
	
	/**
	 * isOpen() treats non-null as open. Readers copy it into a local first because close() may
	 * null it from another thread.
	 */
	protected volatile DatagramSocket localServerSocket;
	
	private BaseUDPParameters params;
	
	protected ByteArrayInputStream readBuffer=new ByteArrayInputStream(new byte[0]);
	protected Object readMutex=new Object();
	protected ByteArrayOutputStream writeBuffer=new ByteArrayOutputStream(WRITE_BUFFER_SIZE);
	protected Object writeMutex=new Object();
	
	private boolean autoflush=false;
	private long timeout=0;
	
	protected UDPClientChannel(UDPParameters params){
		super(params);
		this.params=params;
		this.localServerPort=params.getLocalServerPort();
		remoteServerAddrStr=params.getRemoteServerAddr();
		remoteServerPort=params.getRemoteServerPort();
		initAvailablePort();
	}

	/**
	 * Turns a value such as "5001, 5002,x" into {5001, 5002}. Entries are trimmed, an unparsable
	 * entry is logged and skipped, and duplicates collapse in the set. open() consults the set
	 * only when no local port was given.
	 */
	private void initAvailablePort(){
		if (availablePortsStr!=null && !"".equals(availablePortsStr)){
			String[] portMas = availablePortsStr.split(",");
			if (portMas!=null){
				for (String str : portMas) {
					try{
						availablePortSet.add(Integer.parseInt(str.trim()));
					}
					catch(NumberFormatException ex){
						log.warn("Ошибка при разборе номера порта из системных свойств \n"+LoggingUtils.dumpThrowable(ex));
					}
				}
			}
		}
	}
	
	protected int available() throws IOException{
		synchronized (readMutex) {
			return readBuffer.available();
		}
	}

	protected int read(byte[] b) throws IOException{
		return read(b,0,b.length);
	}

	/**
	 * Never returns bytes of two datagrams in one call. If readBuffer is empty, it blocks in
	 * readNextPacket(), then copies at most what is left of the current datagram. For a 10-byte
	 * datagram and len 4, successive calls return 4, 4 and 2 before the next receive.
	 */
	protected int read(byte[] b, int off, int len) throws IOException{
		synchronized (readMutex) {
			if(readBuffer.available()<1)readNextPacket();
			return readBuffer.read(b, off, Math.min(len, readBuffer.available()));
		}
	};

	protected int read() throws IOException{
		byte[] data=new byte[1];
		// Maps the byte to 0..255. It returns -1 when nothing was copied, as for an empty
		// datagram.
		return read(data,0,data.length)>0?data[0]&0xFF:-1;
	}

	protected long skip(long n) throws IOException{
		synchronized (readMutex) {
			return readBuffer.skip(n);
		}
	}

	/**
	 * Bytes stay buffered until WRITE_BUFFER_SIZE is reached or autoflush is on; then all of
	 * writeBuffer goes out as one datagram. With the default limit of 1024, a single 1500-byte
	 * write sends one 1500-byte datagram. Locking on this shares the monitor with the synchronized
	 * flush().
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

	public void setReadTimeout(long timeout) throws IOException{
		// Negative values are clamped to 0, which the socket takes as no timeout. The value is
		// kept so that open() can apply it to a socket created later.
		this.timeout=timeout<0?0:timeout;
		DatagramSocket socket=localServerSocket;
		if(socket!=null){
			socket.setSoTimeout((int)this.timeout);
		}
	}

	public void setWriteAutoflush(boolean autoflush){
		this.autoflush=autoflush;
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

	public boolean isWriteAutoflush(){
		return autoflush;
	}

	/**
	 * Maps a socket timeout to ETimeOutException. Datagrams from any other sender are dropped, and
	 * the loop waits for the next one. Payloads longer than RECEIVE_BUFFER_SIZE are cut off by the
	 * socket.
	 */
	protected void readNextPacket() throws IOException{
		DatagramSocket socket=localServerSocket;
		if(socket==null)throw new EChannelDisconnectedException();
		while(true){
			DatagramPacket pack=new DatagramPacket(new byte[RECEIVE_BUFFER_SIZE],RECEIVE_BUFFER_SIZE);
			try{
				socket.receive(pack);
			}catch(SocketTimeoutException e){
				throw new ETimeOutException();
			}
			synchronized (readMutex) {
				// remoteServerAddr is resolved by open(), so a datagram is accepted only when both
				// its source address and port match the configured peer.
				if(pack.getAddress().equals(remoteServerAddr)&&pack.getPort()==remoteServerPort){
					// Each receive allocates a fresh array, so the next datagram does not
					// overwrite the bytes this stream wraps.
					readBuffer=new ByteArrayInputStream(pack.getData(),0,pack.getLength());
					return;
				}
			}
		}
	}

	/**
	 * Copies and resets writeBuffer under writeMutex before sending, so bytes written afterwards
	 * go into the next datagram. An empty buffer still produces a zero-length datagram.
	 */
	protected synchronized void flush() throws IOException{
		if(!isOpen())throw new EChannelClosedException();
		byte[] data;
		synchronized (writeMutex) {
			data=writeBuffer.toByteArray();
			writeBuffer.reset();
		}
		DatagramPacket pack=new DatagramPacket(data,data.length,remoteServerAddr,remoteServerPort);
		localServerSocket.send(pack);
	};

	public synchronized void close() throws IOException{
		initLoggerParameters();
		if(localServerSocket!=null){
			// The bound port is read before the socket closes so it can still be logged.
			int port = localServerSocket.getLocalPort();
			localServerPort=-1;
			localServerSocket.close();
			localServerSocket=null;
			log.info("Закрыли UDP-сокет на "+port);
		}
	}

	public void reset(){
		synchronized (readBuffer) {
			readBuffer=new ByteArrayInputStream(new byte[0]);
		}
		synchronized (writeBuffer) {
			writeBuffer.reset();
		}
	}

	/**
	 * Always true, since the peer is fixed by the parameters; both waitConnection variants below
	 * also return at once.
	 */
	public boolean isConnected(){
		return true;
	}

	/**
	 * Opens two channels on localhost ports 9999 and 9998 that point at each other. It sends byte
	 * 25 from the first with autoflush on and prints what the second reads within 10 seconds.
	 */
	public static void main(String[] args) throws IOException, InterruptedException{
		IPhysicalChannel udp1=PhysicalChannelManager.getInstance().captureChannel(new UDPParameters(9999, "localhost", 9998));
		IPhysicalChannel udp2=PhysicalChannelManager.getInstance().captureChannel(new UDPParameters(9998, "localhost", 9999));
		udp1.setWriteAutoflush(true);
		udp1.open();
		udp2.open();
		udp1.out().write(25);
		udp2.setReadTimeout(10*1000);
		System.out.println(udp2.in().read());
		System.out.println("ok");
	}

	public void waitConnection() throws EChannelClosedException,
			InterruptedException {
		return;
	}

	public boolean waitConnection(long timeout) throws EChannelClosedException,
			InterruptedException {
		return true;
	}

	public synchronized void open() throws EOpenFailedException,
			IOException {
		initLoggerParameters();
		if(WRITE_BUFFER_SIZE<=0||RECEIVE_BUFFER_SIZE<=0)throw new EOpenFailedException("В системных свойствах заданы неверные настройки размеров буферов чтения/записи. WRITE_BUFFER_SIZE и RECEIVE_BUFFER_SIZE должны быть больше 0!");
		log.info("Открываем сокет...");
		// With no fixed port and a non-empty list, each listed port is tried in set order, and the
		// open fails only after every one throws. With a fixed port, a bind failure falls back to
		// any free port. Otherwise any free port is bound.
		if (localServerPort==-1&&availablePortSet.size()>0){
			int i=0;
			for (int port : availablePortSet) {
				try{
					localServerSocket=new DatagramSocket(port);
					break;
				}
				catch(SocketException e){
					i++;
					if (i==availablePortSet.size()){
						throw new EOpenFailedException("Не удалось создать сокет ни на одном из заданных портов.",e);
					}
				}
			}
		}
		else{
			if (localServerPort!=-1){
				try{
					localServerSocket=new DatagramSocket(localServerPort);
				}
				catch(SocketException ex){
					localServerSocket=new DatagramSocket(); //все равно продолжаем работать
				}
			}
			else{
				localServerSocket=new DatagramSocket();
			}
		}
		long readTimeout=getReadTimeout();
		// Records the port actually bound, which differs from the configured one after a fallback
		// or an ephemeral bind.
		localServerPort = localServerSocket.getLocalPort();
		localServerSocket.setSoTimeout(readTimeout>0?(int)readTimeout:0);
		localServerSocket.setBroadcast(socketBroadcast);
		localServerSocket.setReuseAddress(socketReuse);
		// Drops bytes left in the read and write buffers from an earlier session.
		reset();
		log.info("... открыли UDP-сокет на "+localServerSocket.getLocalPort());
		// remoteServerAddr stays null until this point, so sends and the source filter in
		// readNextPacket() depend on open() having completed.
		remoteServerAddr=InetAddress.getByName(remoteServerAddrStr);
	}
	
	//--------------------------------------------------------------------------
	
	private Set<Integer> availablePortSet = new HashSet<Integer>();
	
}
