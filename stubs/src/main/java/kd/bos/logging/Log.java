// Stand-in for the host platform's logger interface: only the member that this project calls.
package kd.bos.logging;

public interface Log {

    void info(String message);
}
