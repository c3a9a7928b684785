package com.belvirio.swing.plugin;

import androidx.core.content.FileProvider;

// The plug-in's FileProvider: a Cordova app already declares androidx's, and the
// manifest merger refuses a second element of the same name.
public class SwingFileProvider extends FileProvider {
}
