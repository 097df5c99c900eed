// Stand-in for com.mahfa.dnswitch.AsyncTask (not served; MainFragment names it fully qualified as
// AsyncTask<Any?, Any?> and implements execute with an object): a callback handed one value, e.g. a location fix.
package com.mahfa.dnswitch;

public interface AsyncTask<P, R> {
    /** Called with the value (P). No member the app calls uses the second type parameter (R). */
    void execute(P o);
}
