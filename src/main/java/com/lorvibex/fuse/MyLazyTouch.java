/*
 * Turns MotionEvents into FuseOnTouch calls that carry an action code and integer coordinates,
 * using a handler chosen by SDK level. getInstance first sends an all-zero call whose last
 * argument is 1 only when multi-pointer events will follow. It then returns a lazily built
 * singleton of the matching subclass. Below Eclair only the primary pointer is sent; from Eclair
 * on, each call carries a pointer id in bit 16 and up of the action.
 */
package com.lorvibex.fuse;

import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

abstract class MyLazyTouch {

  public static MyLazyTouch getInstance() {
    // VERSION.SDK is the API level as a string, so it is parsed here.
    int ver = Integer.valueOf(android.os.Build.VERSION.SDK);

    MyLazyTouch touch;
    Log.i("MyLazyTouch", "construct ver:" + ver);
    boolean multi = true;

    if (ver < Build.VERSION_CODES.ECLAIR) {
        FuseOnTouch(0,0,0,0);
        multi = false;
    } else {
        FuseOnTouch(0,0,0,1);
    }

    if (multi == false) {
  	  touch = PreEclair.getInstance();
    } else {
  	  touch = EclairAndBeyond.getInstance();
    }
    return touch;
  }
  
  public abstract boolean onTouchEvent(MotionEvent me);
  
  private static class PreEclair extends MyLazyTouch {

    private static class Holder {
  	  /**
  	   * The holder class loads, and the instance is built, only on the first getInstance call.
  	   */
  	  private static final PreEclair sInstance = new PreEclair();
  	}

    public static MyLazyTouch getInstance() { return Holder.sInstance; }

  	@Override
  	public boolean onTouchEvent(MotionEvent event) {

        int action=event.getAction();
        int x,y;
        x=(int)event.getX();
        y=(int)event.getY();
        // The pointer index in bits 8-15 moves to bit 16 and up; e.g. 0x0106 becomes 0x06 |
        // 0x10000 = 0x10006.
        action=(action&MotionEvent.ACTION_MASK)|((MotionEvent.ACTION_POINTER_INDEX_MASK & action)<<8);

        // earlier SDK version supported only one source of input, the single finger
        FuseOnTouch(action,x,y,0);

        return true;
	}
  }

  private static class EclairAndBeyond extends MyLazyTouch {

    private static class Holder {
  	  private static final EclairAndBeyond sInstance = new EclairAndBeyond();
  	}

    public static MyLazyTouch getInstance() { return Holder.sInstance; }

    @Override
  	public boolean onTouchEvent(MotionEvent event) {

        int action=event.getAction();
        int x,y,id,count=1;

        // Plain down, up, move, cancel and outside actions take this branch; pointer down/up and
        // higher action values go to the else branch.
        if(action < MotionEvent.ACTION_POINTER_DOWN) {

            if (action == MotionEvent.ACTION_MOVE) {
                // Only a move reports every pointer; down, up and cancel send index 0 alone.
                count=event.getPointerCount();
            }
            for(int i=0;i<count;i++) {

                action=event.getAction();

                id = event.getPointerId(i);
                x = (int) event.getX(i);
                y = (int) event.getY(i);

                action&=MotionEvent.ACTION_MASK;
                // A move for pointer id 2 gives 2 | (2<<16) = 0x20002.
                action|=(id<<16);

                FuseOnTouch(action,x,y,1);
            }
        }
        else {

            // The pointer that went down or up is at the index in bits 8-15 of the action.
            int i=(MotionEvent.ACTION_POINTER_INDEX_MASK & action)>>MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            x=(int)event.getX(i);
            y=(int)event.getY(i);

            // Pointer down/up carry that pointer's id in bits 16 and up, as move events do.
            action=(action&MotionEvent.ACTION_MASK)|(event.getPointerId(i)<<16);

            // A pointer going down at index 1 with id 3 gives 5 | (3<<16) = 0x30005.
            FuseOnTouch(action,x,y,1);
        }

        return true;
  	}
  }
  // Native functions (for calling class methods)
  private static native void FuseOnTouch(int cmd,int x,int y,int bPointerEvents);
}
