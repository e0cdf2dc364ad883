// Stand-in for Qt for Android's QtActivity, which no registry here serves. Qt is the host program
// that loads the app's C++ side; it is not rebuilt: this is a plain Activity and nothing more.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
