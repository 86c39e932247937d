package com.fenritec.vwl2;

import android.app.Activity;

public class ItemList extends Activity {
}
