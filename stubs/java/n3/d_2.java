// Stand-in for Okio's AsyncTimeout under its obfuscated name: k() is timedOut().
package n3;

import okio.AsyncTimeout;

public abstract class d_2 extends AsyncTimeout {

    public abstract void k();

    @Override
    protected void timedOut() {
        k();
    }
}
