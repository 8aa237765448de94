/*
 * A one-method listener that receives a new position as an int through onIndexChanged.
 */
package net.mivorio.dev230101.app331790;

public interface IndexCallback {
    void onIndexChanged(int position);
}
