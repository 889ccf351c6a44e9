/*
 * A dialog holding a one-line text field prefilled from addressArray[0]. OK writes the edited text
 * back into that same array element, so the caller reads the result from its own array; both
 * buttons dismiss. The first touch on the field moves the cursor to the end of the text.
 */
package com.velvavan.VampireBooth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * 
 * アドレスを編集するためのDialogクラス。
 * OKが押された時、編集結果をaddressArray[0]に入れて返す。
 */


public class NewAddressDialog extends Dialog implements
        View.OnClickListener {

	public EditText newNameText;
	public EditText newAddressText;
	Button okBtn;
	Button cancelBtn;
	/**
	 * Caller-owned array; only element 0 is read and written, so it needs at least one element.
	 */
	String []addressArray;
	private boolean touchAtFirst=true;

    public NewAddressDialog(Context context,String[] addrs) {    
        super(context);        
        addressArray=addrs;
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.newaddress_dialog);

        okBtn = (Button )findViewById(R.id.newaddress_dialog_ok);        
        okBtn.setOnClickListener(this);

        cancelBtn = (Button )findViewById(R.id.newaddress_dialog_cancel);        
        cancelBtn.setOnClickListener(this);

        newAddressText = (EditText )findViewById(R.id.newaddress_dialog_edit);        
        newAddressText.setText(addressArray[0]);
        newAddressText.setMaxLines(1);
	    newAddressText.setTextColor(Color.BLACK);   
	    newAddressText.setGravity(Gravity.CENTER);   
	    newAddressText.setOnTouchListener(new View.OnTouchListener() {
	    	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        // Only the first touch places the cursor after the existing text; later touches
		        // behave normally, and returning false lets the EditText still handle them.
		        if(touchAtFirst){
		        	touchAtFirst=false;
		        	int ind=newAddressText.getText().length();
		        	newAddressText.setSelection(ind);
		        }
				return false;
			}
		});

        newAddressText.addTextChangedListener(new TextWatcher() { 

             @Override
             public void afterTextChanged(Editable s){
             
             }

             @Override
             public void beforeTextChanged(CharSequence s,int start,int count,int after){
             
             }

             @Override
             public void onTextChanged(CharSequence s,int start,int before,int count){

             }


        });	    

    }

	@Override
	public void onClick(View v) {
		// Cancel only dismisses, leaving addressArray unchanged.
		if(v==okBtn){
			String astr=newAddressText.getText().toString();
			addressArray[0]=astr;
		}
		dismiss();
	}
    

}
