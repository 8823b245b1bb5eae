/*
 * Shows one weld-joint drawing from EhogrammPlotter in a bare ImageView, using simulator mode and
 * fixed sample weld parameters on an 800x600 bitmap.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

public class WeldJointTestActivity extends Activity {
    private EhogrammPlotter testPlotter;
    private ImageView testImageView;
    private EhogramProperties testProps;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Create a simple ImageView to display the bitmap
        testImageView = new ImageView(this);
        setContentView(testImageView);
        
        // Initialize test properties
        testProps = new EhogramProperties();
        // Fixed inputs make every launch draw the same picture.
        testProps.Weld_simulator_mode = true;
        testProps.weld_param_s = 10.0f;
        testProps.weld_param_c = 1.0f;
        testProps.weld_param_b = 2.0f;
        testProps.weld_param_a = 45.0f;
        
        // Initialize plotter
        testPlotter = new EhogrammPlotter();
        testPlotter.SetOscProperties(testProps);
        testPlotter.SetBitmapSize(800, 600);
        
        // Set up canvas and bitmap
        Bitmap bitmap = testPlotter.bitmap;
        // The canvas wraps the plotter's own bitmap, so what PlotWeldJoint draws lands in the
        // object later handed to the ImageView.
        Canvas canvas = new Canvas(bitmap);
        
        // Draw the weld joint
        testPlotter.PlotWeldJoint(canvas, null, null);
        
        testImageView.setImageBitmap(bitmap);
        
        Log.d("WeldJointTest", "Test activity created with weld joint drawing");
    }
}
