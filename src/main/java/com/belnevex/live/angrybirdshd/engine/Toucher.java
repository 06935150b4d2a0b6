package com.belnevex.live.angrybirdshd.engine;

public class Toucher {
	private Renderable[] renderables;
	
	public void setRenderables(Renderable[] renderables) {
		this.renderables = renderables;
	}
	
	public void onTouchEvent(float x, float y) {
        for (int i = 0; i < renderables.length; i++) {
			// The hit area is a circle of radius width around (x, y), compared in squared form.
			// setRenderables must be called before the first event.
			if ((x - renderables[i].x) * (x - renderables[i].x) + (y - renderables[i].y) * (y - renderables[i].y) <= renderables[i].width * renderables[i].width) {			
				renderables[i].onTouchEvent(x, y);
            }
        }
	}
}
