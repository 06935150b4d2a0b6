package com.belnevex.live.angrybirdshd.engine;

public class Toucher {
	private Renderable[] touchers;
	
	public void setTouchers(Renderable[] renderables) {
		touchers = renderables;
	}
	
	public void onTouchEvent(float x, float y) {
        for (int i = 0; i < touchers.length; i++) {
			// The hit area is a circle of radius width around (x, y), compared in squared form.
			// setTouchers must be called before the first event.
			if ((x - touchers[i].x) * (x - touchers[i].x) + (y - touchers[i].y) * (y - touchers[i].y) <= touchers[i].width * touchers[i].width) {			
				touchers[i].onTouchEvent(x, y);
            }
        }
	}
}
