/*
 * Drives one script debug session. The constructor gets the shared runner and, only when it is not
 * yet running, creates a DorsavoProcess and listens for breakpoint changes. start points the
 * runner at the project and runs it. handleEvent receives server event names. For breakpoint hits
 * and finished steps it asks the server for thread status, brings the process's thread list in
 * line with it, and fires a suspend event on the thread the server reports as hot. Every
 * breakpoint change, and the START event, sends the project's whole breakpoint set to the server
 * on a new thread.
 */
package org.dorsavo.plugin.debug.targets;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dorsavo.debug.DorsavoServerDebugHttpResponse;
import org.dorsavo.debug.DebugThread;
import org.dorsavo.debug.ServerBreakpoint;
import org.dorsavo.debug.command.client.SetupAllBreakPointsRequest;
import org.dorsavo.debug.command.client.StatusThreadRequest;
import org.dorsavo.expections.DorsavoException;
import org.dorsavo.plugin.debug.Activator;
import org.dorsavo.plugin.debug.stream.DorsavoStreamMonitor;
import org.dorsavo.plugin.runtime.runner.DorsavoRunner;
import org.dorsavo.plugin.runtime.runner.IDorsavoServerEventListner;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

/**
 * Bridges the Dorsavo debug server and the platform's debug model. Server events arrive through
 * handleEvent, and breakpoint changes are pushed back to the server.
 */
public class DorsavoDebugTarget extends DorsavoDebugElement implements IDebugTarget, IDorsavoServerEventListner {

	private DorsavoProcess process;
	private ILaunch launch;
	private String mode;
	private ILaunchConfiguration configuration;
	private DorsavoRunner dorsavoRunner;

	public DorsavoDebugTarget(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// No parent target is given; getDebugTarget is overridden to return this object.
		super(null);

		this.launch = launch;
		this.mode = mode;
		this.configuration = configuration;

		try{
			// This target is passed in as the runner's event listener, the type that declares
			// handleEvent.
			this.dorsavoRunner = DorsavoRunner.getInstance(this);
		}catch(IOException e){
			// The runner stays null after this failure, so the check below takes the early return.
			Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.debug", 1, "Failed to run Debug Server", e);
			Activator.getDefault().getLog().log(status);
		}


		// When a server is already running, or the runner could not be had, this target gets no
		// runner and no process. It then reports no threads, is terminated, cannot terminate, and
		// never registers as a breakpoint listener.
		if(this.dorsavoRunner == null || this.dorsavoRunner.isRunning()){
			this.dorsavoRunner = null;
			return;
		}

		Map<String, String> attributes = new HashMap<String, String>(2);
		attributes.put(IProcess.ATTR_PROCESS_TYPE, DorsavoProcess.PROCESS_TYPE);

		// The DorsavoProcess constructor adds itself to the launch.
		this.process = new DorsavoProcess("Dorsavo Script", this.launch, attributes, this);

		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
	}

	public DorsavoRunner getDorsavoRunner(){
		return this.dorsavoRunner;
	}

	@Override
	public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
		// Gives callers the runner through the adapter mechanism; this is null for a target whose
		// constructor returned early.
		if (DorsavoRunner.class.equals(adapter)){
			return this.dorsavoRunner;
		}

		return super.getAdapter(adapter);
	}

	@Override
	public String getName() throws DebugException {
		return "Dorsavo Debug Target";
	}

	@Override
	public IProcess getProcess() {
		return this.process;
	}

	@Override
	public IThread[] getThreads() throws DebugException {
		if(this.process == null){
			return new IThread[0];
		}

		return this.process.getThreads();
	}

	@Override
	public boolean hasThreads() throws DebugException {
		// Reports true even when getThreads returns an empty array.
		return true;
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return true;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return this.launch;
	}

	@Override
	public String getModelIdentifier() {
		return this.getClass().getName();
	}

	@Override
	public boolean canTerminate() {
		if(this.process == null){
			return false;
		}

		return this.process.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		if(this.process == null){
			return true;
		}

		return this.process.isTerminated();
	}

	/**
	 * The listener is removed on both paths, so a target whose constructor returned early still
	 * cleans up. The process is terminated before the runner is stopped; the launch, which
	 * terminates its targets before its processes, would otherwise call back here without end.
	 */
	@Override
	public void terminate() throws DebugException {
		if(this.dorsavoRunner == null){
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
			return;
		}

		// When DorsavoProcess.terminate is the caller, its flag is already set, so this is skipped
		// and only the runner is stopped.
		if(this.process.canTerminate()){
			this.process.terminate();
		}
		this.dorsavoRunner.stop();

		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
	}

	@Override
	public boolean canResume() {
		return false;
	}

	@Override
	public boolean canSuspend() {
		return false;
	}

	@Override
	public boolean isSuspended() {
		return false;
	}

	@Override
	public void resume() throws DebugException {

	}

	@Override
	public void suspend() throws DebugException {

	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
		// Each of the three breakpoint callbacks resends the full set, not just the breakpoint
		// that changed.
		this.updateBreakPoints();
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		this.updateBreakPoints();
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		this.updateBreakPoints();
	}

	@Override
	public boolean canDisconnect() {
		return false;
	}

	@Override
	public void disconnect() throws DebugException {

	}

	@Override
	public boolean isDisconnected() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return null;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	/**
	 * DORSAVO_HOME is built from the workspace location, the project path and a fixed folder name.
	 * For example, "/ws" + "/proj" + "/DORSAVO_HOME" gives "/ws/proj/DORSAVO_HOME".
	 */
	public void start(ILaunchConfiguration configuration, ILaunch launch, String mode, IProgressMonitor monitor) throws CoreException {
		String projectName = configuration.getAttribute("DORSAVO_PROJECT", "");

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(projectName);

		if(project != null) {
			String rootPath = root.getRawLocation().toOSString();
			String dorsavoHome = rootPath + project.getFullPath().toOSString() + File.separator + "DORSAVO_HOME";

			// Requires a runner; on a target whose constructor returned early this throws
			// NullPointerException.
			this.dorsavoRunner.setDorsavoHome(dorsavoHome);
			this.dorsavoRunner.setProject(project);
		}

		// The runner starts even when no project was found, in which case its home and project are
		// left unset.
		this.dorsavoRunner.run(configuration, launch, mode, monitor);
	}

	@Override
	public void handleEvent(String eventType) throws DorsavoException {
		// Sending breakpoints on START gives the new server the current set before the script gets
		// far.
		if(eventType.equals("START")) {
			updateBreakPoints();
			return;
		}

		// EXCEPTION_THROWN, THREAD_RESUMED and STEPRETURN_FINISHED are ignored, and an unknown
		// name falls through and does nothing.
		if(eventType.equals("EXCEPTION_THROWN")) {
			return;
		}

		if(eventType.equals("HIT_BREAK_POINT")) {
			handleBreakpointHit();
			return;
		}

		if(eventType.equals("THREAD_RESUMED")) {
			return;
		}

		if(eventType.equals("STEPIN_FINISHED")) {
			handleStepInFinished();
		}else if(eventType.equals("STEPOVER_FINISHED")) {
			handleStepOverFinished();
		}else if(eventType.equals("STEPRETURN_FINISHED")) {
			return;
		}else if(eventType.equals("THREAD_START")) {
			// A new thread only triggers a sync of the thread list, with no suspend event.
			this.updateStatus(false);
		}else if(eventType.equals("THREAD_ENDED")) {
			handleThreadEnded();
		}

		return;
	}


	private void handleStepInFinished() throws DorsavoException {
		// A negative id means the server named no hot thread.
		long hotThread = this.updateStatus(false);

		if(hotThread < 0) {
			throw new DorsavoException("Cannot detect Hot Thread.");
		}

		// The lookup runs after the sync, so null means the server's hot thread was missing from
		// its own thread list.
		DorsavoThread th = this.process.findThread(hotThread);
		if(th == null) {
			throw new DorsavoException("Synchronization of threads between server and client has somethig wrong.");
		}

		DebugEvent event = new DebugEvent(th, DebugEvent.SUSPEND, DebugEvent.STEP_END);
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { event });
	}


	/**
	 * Identical to handleStepInFinished; both steps report SUSPEND with STEP_END.
	 */
	private void handleStepOverFinished() throws DorsavoException {
		long hotThread = this.updateStatus(false);

		if(hotThread < 0) {
			throw new DorsavoException("Cannot detect Hot Thread.");
		}

		DorsavoThread th = this.process.findThread(hotThread);
		if(th == null) {
			throw new DorsavoException("Synchronization of threads between server and client has somethig wrong.");
		}

		DebugEvent event = new DebugEvent(th, DebugEvent.SUSPEND, DebugEvent.STEP_END);
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { event });
	}

	private void handleThreadEnded() throws DorsavoException {
		this.updateStatus(false);
	}

	private void handleBreakpointHit() throws DorsavoException {
		long hotThread = this.updateStatus(false);

		if(hotThread < 0) {
			throw new DorsavoException("Cannot detect Hot Thread.");
		}

		DorsavoThread th = this.process.findThread(hotThread);
		if(th == null) {
			throw new DorsavoException("Synchronization of threads between server and client has somethig wrong.");
		}

		// Same path as the step handlers, but the event detail is BREAKPOINT.
		DebugEvent event = new DebugEvent(th, DebugEvent.SUSPEND, DebugEvent.BREAKPOINT);
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { event });
	}

	/**
	 * Every caller here passes false. The method returns the server's hot thread id after updating
	 * the local threads.
	 */
	private long updateStatus(boolean isBreakpoint) throws DorsavoException {
		StatusThreadRequest request = new StatusThreadRequest();
		request.setBreakpoint(isBreakpoint);

		DorsavoServerDebugHttpResponse res = this.dorsavoRunner.sendCommand(request);


		// Server threads are added or updated first, then local threads missing from the reply are
		// removed. For example, with local {1,2} and server {2,3}, thread 2 is updated, 3 is
		// created with a CREATE event, and 1 is told it has terminated and is removed.
		Iterator<DebugThread> it = res.getThreadList().iterator();
		while(it.hasNext()) {
			DebugThread thread = it.next();
			this.process.updateThread(thread);
		}

		DorsavoThread[] alThreads = this.process.getThreads();
		for(int i = 0; i < alThreads.length; i++) {
			DorsavoThread alTh = alThreads[i];

			if(!res.containsThread(alTh.getThreadId())) {
				alTh.notifyTerminate();
				this.process.removeThread(alTh);
			}
		}

		return res.getHotThread();
	}

	private void updateBreakPoints() {
		// Only the "debug" mode sends breakpoints; any other mode never sends them.
		if(!this.mode.equals("debug") ) {
			return;
		}

		try {
			// Blocks the calling thread for 30 ms before the send thread starts; an interrupt only
			// prints its stack trace and cuts the wait short.
			Thread.sleep(30);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// Runs on its own thread so the breakpoint listener or event handler does not wait for the
		// server's reply.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				SetupAllBreakPointsRequest setupRequest = new SetupAllBreakPointsRequest();

				String projectName = "";
				try {
					projectName = configuration.getAttribute("DORSAVO_PROJECT", "");
				} catch (CoreException e) {
					Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.debug", 1, "Failed to get Project name from the configuration", e);
					Activator.getDefault().getLog().log(status);

					return;
				}

				// Breakpoints are first filtered by model id, then by the project named in the
				// launch configuration.
				IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("org.dorsavo.plugin.ui.debug");

				for(int i = 0; i < breakpoints.length; i++){
					IResource resource = breakpoints[i].getAdapter(IResource.class);
					IProject project = resource.getProject();

					if(project.getName().equals(projectName)){
						ServerBreakpoint serverBreak = breakpoints[i].getAdapter(ServerBreakpoint.class);
						setupRequest.addBreakpoint(serverBreak);
					}
				}

				try {
					// When the runner is not running, the request that was built is dropped.
					if(dorsavoRunner.isRunning()){
						dorsavoRunner.sendCommand(setupRequest);
					}
				} catch (DorsavoException e) {
					Status status = new Status(IStatus.ERROR, "org.dorsavo.plugin.debug", 1, "Failed to clear Breakpoint", e);
					Activator.getDefault().getLog().log(status);

					return;
				}
			}
		});

		th.start();

	}

	/**
	 * Connects the launched VM's stderr and stdout to the two monitors. The casts rely on the
	 * process using DorsavoStreamProxy.
	 */
	public void installVm(Process process) throws DorsavoException {
		DorsavoStreamMonitor errorMonitor = (DorsavoStreamMonitor)this.process.getStreamsProxy().getErrorStreamMonitor();
		DorsavoStreamMonitor outputMonitor = (DorsavoStreamMonitor)this.process.getStreamsProxy().getOutputStreamMonitor();

		errorMonitor.installStream(process.getErrorStream());
		// Process.getInputStream is the child's standard output. Each installStream call starts
		// its own reader thread.
		outputMonitor.installStream(process.getInputStream());
	}

}
