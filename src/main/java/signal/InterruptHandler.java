/*
 * A singleton signal handler whose handle method is empty, so any signal routed to it is received
 * and ignored.
 */
package signal;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public final class InterruptHandler implements SignalHandler
{
    private InterruptHandler()
    {

    }

    public static final InterruptHandler instance = new InterruptHandler();

    @Override
    public void handle(Signal sig)
    {
    }

}
