// Stand-in for the engine's job handler (jetbrains.exodus.core.execution): only what this project calls.
package jetbrains.exodus.core.execution;

public interface JobHandler {
    void handle(Job job);
}
