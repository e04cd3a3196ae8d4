/*
 * Stands for the launched script process in the debug model, holding its launch, attributes, a
 * stream proxy and the threads mirrored from the server. The constructor registers it with the
 * launch. The debug target calls updateThread, findThread and removeThread to keep the thread list
 * in line with server status, and each newly seen thread is announced with a CREATE event.
 * Termination sets a flag and then terminates the target. The exit value is always 0.
 */
package org.dorsavo.plugin.debug.targets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorsavo.debug.DebugThread;
import org.dorsavo.plugin.debug.stream.DorsavoStreamProxy;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;

public class DorsavoProcess extends DorsavoDebugElement implements IProcess {
	public static final String PROCESS_TYPE = "org.dorsavo.process.debug";

	private IDebugTarget debugTarget;
	private ILaunch launch;

	/**
	 * One proxy per process, made with the object. DorsavoDebugTarget.installVm attaches the VM's
	 * streams to its monitors.
	 */
	private DorsavoStreamProxy streamProxy = new DorsavoStreamProxy();

	private Map<String, String> attributes;

	private String label;

	/**
	 * Copy-on-write, so getThreads and findThread can iterate while event handling adds or removes
	 * threads.
	 */
	private List<DorsavoThread> threads = new CopyOnWriteArrayList<DorsavoThread>();

	private boolean terminated;

	public DorsavoProcess(String label, ILaunch launch, Map<String, String> attributes, IDebugTarget debugTarget) {
		super(debugTarget);
		this.debugTarget = debugTarget;

		this.launch = launch;
		this.label = label;

		// A null map is replaced with an empty one. A non-null map is used as given, so
		// setAttribute writes into the caller's map.
		if(attributes == null){
			this.attributes = new HashMap<String, String>();
		}else{
			this.attributes = attributes;
		}

		this.terminated = false;
		// The launch must be non-null, or construction fails here.
		this.launch.addProcess(this);
	}

	@Override
	public String getAttribute(String key) {
		return this.attributes.get(key);
	}

	@Override
	public int getExitValue() throws DebugException {
		return 0;
	}

	@Override
	public String getLabel() {
		return this.label;
	}

	@Override
	public ILaunch getLaunch() {
		return this.launch;
	}

	@Override
	public IStreamsProxy getStreamsProxy() {
		return this.streamProxy;
	}

	@Override
	public void setAttribute(String key, String value) {
		this.attributes.put(key, value);
	}

	@Override
	public Object getAdapter(Class adapter) {
		// Only ILaunch and IDebugTarget are answered; every other type gets null, without asking
		// the superclass.
		if(adapter.equals(ILaunch.class)){
			return this.getLaunch();
		}

		if(adapter.equals(IDebugTarget.class)){
			return this.debugTarget;
		}


		return null;
	}

	@Override
	public boolean canTerminate() {
		return !this.terminated;
	}

	@Override
	public boolean isTerminated() {
		return this.terminated;
	}

	/**
	 * The flag is set first so canTerminate is already false. If terminating the target reaches
	 * this process again, it is not terminated twice.
	 */
	@Override
	public void terminate() throws DebugException {
		this.terminated = true;
		this.debugTarget.terminate();

		// The event is skipped when getDefault returns null.
		if(DebugPlugin.getDefault() != null){
			DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, DebugEvent.TERMINATE) });
		}
	}

	public void fireCreationEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.CREATE));
	}

	public void fireEvent(DebugEvent event) {
		DebugPlugin manager = DebugPlugin.getDefault();
		if (manager != null)
			manager.fireDebugEventSet(new DebugEvent[] { event });
	}

	public DorsavoThread[] getThreads(){
		// Returns a snapshot array; later list changes do not affect it.
		return this.threads.toArray(new DorsavoThread[this.threads.size()]);
	}

	public void updateThread(DebugThread thread){
		// Matched by thread id. An unknown id creates a new thread, and a known one is updated in
		// place.
		DorsavoThread alThread = this.findThread(thread.getThreadId());
		if(alThread == null){
			alThread = new DorsavoThread(thread, this.debugTarget);
			this.threads.add(alThread);

			DebugEvent event = new DebugEvent(alThread, DebugEvent.CREATE);
			// Unlike fireEvent, this does not check DebugPlugin.getDefault for null.
			DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { event });
		}else{
			alThread.update(thread);
		}
	}

	/**
	 * Linear scan that returns the first thread with an equal id, or null if there is none.
	 */
	public DorsavoThread findThread(long threadId){
		Iterator<DorsavoThread> it = this.threads.iterator();
		while(it.hasNext()){
			DorsavoThread thread = it.next();
			if(thread.getThreadId() == threadId){
				return thread;
			}
		}

		return null;
	}

	public void removeThread(DorsavoThread thread){
		// Removes by equals, so only a thread object already in the list is affected.
		this.threads.remove(thread);
	}
}
