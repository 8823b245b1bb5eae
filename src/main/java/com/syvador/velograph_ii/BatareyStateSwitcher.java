/*
 * Shows a battery icon in the activity's ImageView. Levels 0 to 3 select a drawable, and any other
 * value clears the image.
 */
package com.syvador.velograph_ii;

import android.widget.ImageView;

public class BatareyStateSwitcher {
	
	 /**
	  * Starts at -1 so the first call always draws.
	  */
	 private int curr_state=-1;
	 public  ImageView  BatareyView;
	 BatareyStateSwitcher(VelographII_act act)
	 {
		 BatareyView=(ImageView) act.findViewById(R.id.imageView_battery);
		 BatareyView.setImageBitmap(null);		
	 }
	 
	 public void SetBatareyState(int level)
	 {
		 // Repeated calls with the same level do not reload the image.
		 if(curr_state!=level)
		 {
			 curr_state=level;
			 switch(level){
			 case 0:BatareyView.setImageResource(R.drawable.batareys_lev0);break;
			 case 1:BatareyView.setImageResource(R.drawable.batareys_lev1);break;
			 case 2:BatareyView.setImageResource(R.drawable.batareys_lev2);break;
			 case 3:BatareyView.setImageResource(R.drawable.batareys_lev3);break;
			 default: BatareyView.setImageBitmap(null);break;
			}
	  	}
	 }
}
