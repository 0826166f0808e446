import java.util.Vector;

/**
 *  La clase <code>MessageQueue</code> es una Cola de Mensajes.
 */

public final class MessageQueue {
    /**
     * Cola FIFO de mensajes.
     */
    public Vector messages;
    /**
     *  Cerrojo de la cola de mensajes.
     */
    private Boolean lock ;
    /**
     * Cola auxiliar.
     */
    private Vector pendingItems;
    /**
     * Semaforo.
     */
    private Boolean pendingLock;

    public MessageQueue() {
        this.messages = new Vector(10);
	// Each queue gets its own Boolean object so its monitor is private; a shared Boolean.TRUE
	// would tie all queues to one lock.
	this.lock = new Boolean(true);
	this.pendingItems = new Vector(10);
	this.pendingLock = new Boolean(true);
    }

    /**
     * Libera todo.
     */
    public final void release() {
	if(this.pendingItems != null) {
	    this.pendingItems.removeAllElements();
	    this.pendingItems = null;
	}
	if(this.pendingLock != null) {
	    synchronized(this.pendingLock) {
		this.pendingLock.notifyAll();
	    }
	    this.pendingLock = null;
	}
	if(this.messages != null) {
	    this.messages.removeAllElements();
	    this.messages = null;
	}
	if(this.lock != null) {
	    // Wakes threads waiting on this monitor before clearing it; put and take must not follow
	    // release.
	    synchronized(this.lock) {
		this.lock.notifyAll();
	    }
	    this.lock = null;
	}
    }

    /**
     * Anota un elemento al final de la cola.
     */
    public final void put(String s) {
	// Null messages are silently ignored.
	if(s==null) return;
	synchronized(this.lock) {
	    this.messages.addElement(s);         // Lo agrega
	    this.lock.notifyAll();         // Despierta a los que esperan
	}
	Thread.yield();
    }

    /**
     * Toma un elemento desde el comienzo de la cola.
     */
    public final String take() throws InterruptedException {
	Object object = null;
        
	synchronized(this.lock) {
	    // Waits on the lock, which put notifies, until a message exists.
	    while(this.messages.isEmpty())
		this.lock.wait();
	    object = this.messages.elementAt(0); // Lo lee
	    this.messages.removeElementAt(0);            // Lo quita
	}
	return (String)object;
    }
}
