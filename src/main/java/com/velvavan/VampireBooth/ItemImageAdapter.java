/*
 * Supplies thumbnail ImageViews for a Gallery showing one item category, chosen by kind in the
 * constructor. getCount reports a huge number so the gallery can scroll on and on, and getView
 * wraps each position modulo elementsNum to a thumbnail index fetched from
 * PartsSet.getItemThumbImage. An optional leading "none" entry and the extraOrder reordering
 * change that mapping. The chosen index is stored as the view's tag, with -1 for none, and the
 * size scales with the parent's screen width.
 */
package com.velvavan.VampireBooth;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;



public class ItemImageAdapter extends BaseAdapter {
	private int mGalleryItemBackground;
	private Context mContext;

	private ItemsViewAct parent;
	/**
	 * Category code: 0 skin, 1 mouth, 2 eyes, 5 scar; any other value uses the special items.
	 */
	private int itemKind=0;
	private boolean addNoneItem;
	private boolean extraOrder=false;
	private int extraRefIndex=0;
	private float parentScreenWidth, parentScreenHeight;
	private int itemNum;
	/**
	 * One more than itemNum when the transparent "none" entry leads the list.
	 */
	private int elementsNum;
	private String itemImagePreffix;

	public ItemImageAdapter(Context c, ItemsViewAct par,int kind,boolean addnone,boolean exOrder,int refind){
		mContext=c;
		parent=par;
		itemKind=kind;
		addNoneItem=addnone;
		extraOrder=exOrder;
		extraRefIndex=refind;
		parentScreenWidth=parent.screenWidth;
		parentScreenHeight=parent.screenHeight;

		if(kind==0){ 
			itemNum=Const.ItemNumSkin;
			itemImagePreffix="imagacache.key.item.skin.bitmap.";
		}else if(kind==1){
			itemNum=Const.ItemNumMouth;	
			itemImagePreffix="imagacache.key.item.mouth.bitmap.";
		}else if(kind==2){
			itemNum=Const.ItemNumEyes;	
			itemImagePreffix="imagacache.key.item.eyes.bitmap.";
		}else if(kind==5){
			itemNum=Const.ItemNumScar;
			itemImagePreffix="imagacache.key.item.scar.bitmap.";
		}else{
			itemNum=Const.ItemNumSp;
			itemImagePreffix="imagacache.key.item.special.bitmap.";
		}
		if(addnone){
			elementsNum=itemNum+1;
		}else{
			elementsNum=itemNum;
		}
		TypedArray attr= mContext.obtainStyledAttributes(R.styleable.Gallery1);
		mGalleryItemBackground= attr.getResourceId(0, 0);
		attr.recycle();
	}	
	
	// ギャラリーを循環表示させるため大きな数を返す
	public int getCount(){
		return 8388607;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position){
		// Wraps by itemNum, not elementsNum; with itemNum 10, position 23 gives 33 % 10 = 3.
		return (itemNum + position) % itemNum;
	}

	public View getView(int position,View convertView,ViewGroup parent){
		ImageView iv=new ImageView(mContext);
		Bitmap ibitmap=null;

		// Adding elementsNum keeps the index non-negative for positions down to −elementsNum; with
		// elementsNum 11, position 25 gives 36 % 11 = 3.
		int posi = (elementsNum + position) % elementsNum;
		int tagnum;
		if(extraOrder){
			if(addNoneItem){
				if (posi==0){
					iv.setImageResource(R.drawable.bt_transparent);
					tagnum=-1;
				} 
				else if( posi<Const.ItemNumSp1+1){
					tagnum=Const.ItemNumSp0+Const.ItemNumSp1-1-(posi-1);
					ibitmap = PartsSet.getItemThumbImage(itemKind, tagnum);
					iv.setImageBitmap(ibitmap);
				}else {
					tagnum=posi-(Const.ItemNumSp1+1);

					ibitmap = PartsSet.getItemThumbImage(itemKind, tagnum);
					iv.setImageBitmap(ibitmap);
				}
			}else{
				if (posi==0){
					tagnum=0;
					ibitmap = PartsSet.getItemThumbImage(itemKind, tagnum);
					iv.setImageBitmap(ibitmap);
				} 
				else if( posi<Const.ItemNumEyesIn){
					tagnum=Const.ItemNumEyesIn-posi;
					ibitmap = PartsSet.getItemThumbImage(itemKind, tagnum);
					iv.setImageBitmap(ibitmap);
				}else {
					tagnum=posi;
					ibitmap = PartsSet.getItemThumbImage(itemKind, posi);
					iv.setImageBitmap(ibitmap);

				}
			}
		}else{
			if(addNoneItem){
				if (posi==0){
					iv.setImageResource(R.drawable.bt_transparent);
					tagnum=-1;
				} else{
					tagnum=posi-1;
					ibitmap = PartsSet.getItemThumbImage(itemKind, tagnum);
					iv.setImageBitmap(ibitmap);
				}
			}else{
				tagnum=posi;
				ibitmap = PartsSet.getItemThumbImage(itemKind, posi);
				iv.setImageBitmap(ibitmap);
			}
		}
		iv.setTag(tagnum);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setBackgroundResource(R.drawable.item_bg);
		float basescale=320;
		float baserat=parentScreenWidth/basescale;
		float ivh=50f;
		// The thumbnail is 50 design units high with a 119:101 aspect, about 58.9 wide; at 720
		// pixels wide that gives 132 by 112.
		float ivw=119f*ivh/101f;
		iv.setLayoutParams(new Gallery.LayoutParams((int)(ivw*baserat),(int)(ivh*baserat)));

		return iv;
	}

	
	
}
