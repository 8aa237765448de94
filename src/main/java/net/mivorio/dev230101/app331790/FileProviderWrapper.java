/*
 * Subclasses the support library FileProvider, adding no behaviour.
 */
package net.mivorio.dev230101.app331790;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
