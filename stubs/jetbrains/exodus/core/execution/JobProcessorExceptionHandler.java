// Stand-in for the engine's job exception handler (jetbrains.exodus.core.execution): only what this project calls.
package jetbrains.exodus.core.execution;

public interface JobProcessorExceptionHandler {
    void handle(Object processor, Job job, Throwable t);
}
