// Stand-in for the engine's job type (jetbrains.exodus.core.execution): only what this project calls.
package jetbrains.exodus.core.execution;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Job {
    private final List<JobHandler> finishedHandlers = new CopyOnWriteArrayList<>();

    public String getName() {
        return getClass().getSimpleName();
    }

    protected abstract void execute() throws Throwable;

    public void registerJobFinishedHandler(JobHandler handler) {
        finishedHandlers.add(handler);
    }

    /**
     * Runs the job once on the calling thread: a failure goes to the handler, then the finished handlers run.
     */
    public void process(Object processor, JobProcessorExceptionHandler exceptionHandler) {
        try {
            execute();
        } catch (Throwable t) {
            if (exceptionHandler != null) {
                exceptionHandler.handle(processor, this, t);
            }
        } finally {
            for (JobHandler handler : finishedHandlers) {
                handler.handle(this);
            }
        }
    }
}
