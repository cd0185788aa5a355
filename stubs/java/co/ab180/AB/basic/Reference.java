// Stand-in for the SDK maker's utility co.ab180.AB.basic.Reference (not served), written from its
// callers in io.jalvato: a mutable holder that lambdas read a value through.
package co.ab180.AB.basic;

public class Reference<T> {
    public T value;

    public Reference() {
    }

    public Reference(T value) {
        this.value = value;
    }
}
