package com.alranix.ufo.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the screens in the order they were opened, so a remote-control message can go back to
 * one of them.
 */
public class ActivityCollector {
	private static final ActivityCollector instance = new ActivityCollector();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static ActivityCollector getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Finishes every remembered activity opened after the newest one of the given class.
	 */
	public void backTo(Class<? extends Activity> cls) {
		int index = lastIndexOf(cls);
		// An unknown class gives -1 and nothing is finished. Activities are removed from the top
		// down until the match is on top.
		while (index >= 0 && activities.size() > index + 1) {
			activities.remove(activities.size() - 1).finish();
		}
	}

	/**
	 * Forgets the remembered activities that are finishing, so the newest one of the given class is
	 * on top again.
	 */
	public void switchTo(Class<? extends Activity> cls) {
		int newest = lastIndexOf(cls);
		// With no match, newest is -1 and the whole list is checked. Activities are only forgotten
		// here, never finished.
		for (int i = activities.size() - 1; i > newest; i--) {
			if (activities.get(i).isFinishing() || activities.get(i).isDestroyed()) {
				activities.remove(i);
			}
		}
	}

	private int lastIndexOf(Class<? extends Activity> cls) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).getClass() == cls) {
				return i;
			}
		}
		return -1;
	}
}
