package com.altero.pugpig.util;

import java.util.ArrayList;

/**
 * Targets and the names of their methods to call when a control's events happen.
 */
public class TargetActions {
	private final ArrayList<Object[]> actions = new ArrayList<>();

	public void add(Object target, String action, int controlEvents) {
		actions.add(new Object[]{target, action, controlEvents});
	}

	public void send(int controlEvent) {
		for (Object[] action : new ArrayList<>(actions))
			if (((Integer) action[2] & controlEvent) != 0)
				Dispatch.performSelector(action[0], (String) action[1], null);
	}

	public void clear() {
		actions.clear();
	}
}
