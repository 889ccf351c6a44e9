/*
 * Builds and animates one sprite made of ten 2D points: a center point followed by a ring of nine
 * offsets around a rectangle, where the last point repeats the first. init randomly picks the
 * texture, color, alpha, texture coordinates, size, rotation and lifetime from the kind and the
 * distance, then writes the first frame into native direct buffers. Each updateShape call advances
 * per-point motion by elapsed wall-clock time, recomputes accelerations along a direction taken
 * from two inputs, and fades alpha. It returns 1 once the lifetime has passed or the shape has
 * collapsed. updateShape also saves the frame into ParamSaveInt and ParamSaveFloat, and
 * updateShape0 copies those saved values back into the buffers.
 */
package com.velvavan.VampireBooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

public class particle {
	 private float [] vertex;
	 private byte [] color;
	 public float [] texcoord;
	 /**
	  * _vertex and _color hold the frame that is uploaded: position plus the offsets in vertex,
	  * and color with the faded alpha. vertex and color keep the unfaded state, with no position
	  * added.
	  */
	 private float [] _vertex;
	 private byte [] _color;
	 /**
	  * Per-point acceleration and velocity, stored as x,y pairs like vertex; updateShape
	  * integrates them once per call.
	  */
	 private float [] _vert_acc;
	 private float [] _vert_vel;
	 private float SrcRot, DstRot;
	
	 private ByteBuffer vertices_direct; 
	 public FloatBuffer vertices_buffer;
	
	 public ByteBuffer colors_buffer;

	 private ByteBuffer      texture_direct; 
	 public   FloatBuffer    texture_buffer; 
	
	 private long PrevTime, CurrTime;

	 /**
	  * Snapshot of the last frame: ParamSaveInt[0] is the texture id, ParamSaveFloat[0..19] the
	  * positions, [20..39] the texture coordinates and [40..79] the color bytes stored as floats.
	  */
	 public  float [] ParamSaveFloat;
	 public  int [] ParamSaveInt;
	 private float   varyParam0, varyParam1;
	 private float FaceScale, WholeScale;
	 private boolean extra0, extra1;
	 private float   extraFact0, extraFact1;
	 private float []   position = new float[3];
	 private float LifeTime, LifeTimeH;
	 private float Alpha;
	 private long animationStart;
	 private float []   acc = new float[3];
	 private float []   vel = new float[3];
	 private float VxMax,VyMax;
	 private float AccXMax, AccYMax;
	 public int BloodMode;
	 private float accScaleX, accScaleY;
	 private float graviX, graviY;
	 private int Tag;
	 private Random RndGen; 
	 private int Kind;
	 private int Seed;
	 public int TextureID, TextureIndex;
	 
	 /**
	  * Uniform value in [-1, 1).
	  */
	 private float cal_frandmp(){
		 return 2 * RndGen.nextFloat() - 1;
			
		}

	 private float cal_frandzp(){
	
		return RndGen.nextFloat();
		}

	 /**
	  * Each fill method rewrites its buffer from the start and rewinds it to position 0, so a
	  * reader sees the whole array; the arrays match the buffer capacities of 20 floats or 40
	  * bytes.
	  */
	 private void fillVertex()
	 {
	    vertices_buffer.clear();
	    vertices_buffer.put( _vertex );
	    vertices_buffer.position( 0 );
	 }

	 private void fillColors()
	 {
	    colors_buffer.clear();
	    colors_buffer.put( _color );
	    colors_buffer.position( 0 );
	 }

	 private void fillTexture()
	 {
	    texture_buffer.clear();
	    texture_buffer.put( texcoord );
	    texture_buffer.position( 0 );
	 }

	 /**
	  * Allocates only the output arrays, the snapshot and the buffers, which is enough for
	  * updateShape0. vertex, color and the motion arrays are created only by init, so updateShape
	  * needs init first.
	  */
	 public void init_0( )
	 {
		 
		 _vertex = new float [ 10 * 2 ];
		 _color = new byte [ 10 * 4 ];
		 texcoord = new float [ 10 * 2 ];
		 
		 ParamSaveInt = new int [ 4 ];
		 ParamSaveFloat = new float [ 84 ];
		 
		 // a float is 4 bytes, therefore we multiply the number of
    // vertices with 4.
    vertices_direct = ByteBuffer.allocateDirect( _vertex.length * 4 );
    // The order is set before the float view is taken because the view keeps the order it was
    // created with.
    vertices_direct.order( ByteOrder.nativeOrder() );
    vertices_buffer = vertices_direct.asFloatBuffer();

    
    colors_buffer = ByteBuffer.allocateDirect( _color.length );

    // float has 4 bytes.
    texture_direct = ByteBuffer.allocateDirect( texcoord.length * 4 );
    texture_direct.order( ByteOrder.nativeOrder() );
    texture_buffer = texture_direct.asFloatBuffer();
	 
	 }
	 
	 
	 /**
	  * textures needs at least three entries, since index 2 can be chosen; rott is the starting
	  * rotation in radians.
	  */
	 public void init( float x, float y, float z, float distt, float rott, int [] textures, int kind, float fscale  ){
	 

	FaceScale = fscale;
	// WholeScale is 1 when fscale is 0.141057 and grows in proportion, so 0.282114 gives 2, which
	// doubles sizes and accelerations.
	WholeScale = FaceScale/0.141057f;
	float dist = distt*WholeScale;

	vertex = new float [ 10 * 2 ];
	color = new byte [ 10 * 4 ];

	_vertex = new float [ 10 * 2 ];
	_color = new byte [ 10 * 4 ];
	texcoord = new float [ 10 * 2 ];
	 
	_vert_acc = new float [ 10 * 2 ];
	_vert_vel = new float [ 10 * 2 ];
	 ParamSaveInt = new int [ 4 ];
	 ParamSaveFloat = new float [ 84 ];
	 
	 // a float is 4 bytes, therefore we multiply the number of
    // vertices with 4.
    vertices_direct = ByteBuffer.allocateDirect( _vertex.length * 4 );
    vertices_direct.order( ByteOrder.nativeOrder() );
    vertices_buffer = vertices_direct.asFloatBuffer();

    
    colors_buffer = ByteBuffer.allocateDirect( _color.length );

    // float has 4 bytes.
    texture_direct = ByteBuffer.allocateDirect( texcoord.length * 4 );
    texture_direct.order( ByteOrder.nativeOrder() );
    texture_buffer = texture_direct.asFloatBuffer();
    
	
	Kind=kind;
	float AccX, AccY;

	RndGen = new Random();
	
	// This local shadows the field of the same name; the choice is copied into the field after the
	// branches.
	int TextureIndex;
	// Kind 0 takes texture 2 with odds of 4 in 16 and texture 0 otherwise. Other kinds take
	// texture 1 when the scaled distance is below 0.1, otherwise texture 0 with odds of 180 in 256
	// and texture 2 otherwise.
	if( Kind == 0 ){
		int trnd = RndGen.nextInt(16);
		if( trnd < 4 ){
			TextureIndex = 2;
			}
		else{             
			TextureIndex = 0;
			}
		}
	else{
		int trnd = RndGen.nextInt(256);
		if(dist < 0.1 ){
			TextureIndex = 1;
			}
		else{          
			if(trnd < 180 ){
				TextureIndex = 0;
				}
			else{
				TextureIndex = 2;
				}
			}
		}
	this.TextureIndex = TextureIndex;
	TextureID = textures[ TextureIndex ];
	
	varyParam0 = 1+0.3f* cal_frandmp();
	varyParam1 = 1+0.3f* cal_frandmp();
	
	BloodMode = 0;
    
	
        float pi=3.141592f;
        LifeTime = 1.5f + cal_frandzp()*0.5f;
       position[0] = x;
       position[1] = y;
       position[2] = z;
       vel[0] = 0.0f;
       vel[1] = 0.0f;
       vel[2] = 0.0f;
       AccX = 0.0f;
       AccY = -0.00002f*(0.8f+0.4f*cal_frandzp()) * WholeScale;
       acc[0] = AccX;
       acc[1] = AccY;
       acc[2] = 0.0f;
        int i;
        int colLev, alphaLev;
        // Every branch below replaces this level: kind 0 and texture 2 use 255, while textures 0
        // and 1 of other kinds use 191 to 203.
        colLev = (int)(255*(0.7f + 0.3f*cal_frandzp()));
    		alphaLev = 255;

		if(Kind == 0 ){
			colLev = 255;
			alphaLev = 255;
			}
		else{
			if( TextureIndex == 0 ){
				colLev = (int)(255.0*(0.75f + 0.05f*cal_frandzp()));
				alphaLev = 255;
				}
			else if( TextureIndex == 1 ){
				colLev = (int)(255.0*(0.75f + 0.05f*cal_frandzp()));
				alphaLev = 255;
				}
			else{
				colLev = 255;
				alphaLev = 255;
				}
			}
		
		
			// All points share one gray level. For kind 0, texture 0 keeps the center opaque with
			// ring alpha 15, and texture 2 draws 127 to 191 per point; the rest use 255. A value
			// of 255 is stored in a byte as -1, so updateShape masks it with 0xff.
			for(i = 0;  i < 10; i++){
       		color[i*4+0] = (byte)colLev;
       		color[i*4+1] = (byte)colLev;
       		color[i*4+2] = (byte)colLev;
       		
				_vert_acc[i*2+0] = 0;
				_vert_acc[i*2+1] = 0;
				_vert_vel[i*2+0] = 0;
				_vert_vel[i*2+1] = 0;
				
				
				if( TextureIndex == 0 ){
					if(Kind ==0 ){
						if(i == 0 ){ 
							color[i*4+3] = (byte)(alphaLev);
							}
						else{
							color[i*4+3] = (byte)(15);
							}
						}
					else{
						color[i*4+3] = (byte)(alphaLev);
						}
					}
				else if( TextureIndex == 1 ){
					color[i*4+3] = (byte)(alphaLev);
					}
				else{
					if(Kind ==0 ){
							color[i*4+3] = (byte)(alphaLev*(0.5f+0.25f*cal_frandzp()));
							}
					else{
							color[i*4+3] = (byte)(255);
							}
					}
       		}
       		
		// The center's texture coordinate is jittered within [0.4, 0.6) on each axis. Edge
		// midpoints reuse texcs or texct, and corners sit at 0 or 1.
		float texcs = 0.4f + 0.19999999f*cal_frandzp();
		float texct = 0.4f + 0.19999999f*cal_frandzp();

		texcoord[0] = texcs; 
		texcoord[1] = texct;

		texcoord[2] = 0.0f; 
		texcoord[3] = 0.0f;

		texcoord[4] = 0.0f; 
		texcoord[5] = texcs;

		texcoord[6] = 0.0f; 
		texcoord[7] = 1.0f;

		texcoord[8] = texct; 
		texcoord[9] = 1.0f;

		texcoord[10] = 1.0f; 
		texcoord[11] = 1.0f;

		texcoord[12] = 1.0f; 
		texcoord[13] = texcs;

		texcoord[14] = 1.0f; 
		texcoord[15] = 0.0f;

		texcoord[16] = texct; 
		texcoord[17] = 0.0f;

		texcoord[18] = 0.0f; 
		texcoord[19] = 0.0f;
	
		
		float sizex, sizey;


		float sizefact,sizemin, sizemax;
		// For kind 0 with distt 0.4, sizefact is 0.5 and sizemax is 0.35 minus 0.165, giving 0.185
		// before WholeScale is applied. From distt of about 0.85, sizemax clamps to 0.
		sizefact = distt/0.8f;
		if( Kind == 0){
			sizemin = 0.02f;
			sizemax = (0.35f - 0.33f * sizefact);
			if(sizemax<0.0) sizemax = 0.0f;
			}
		else{
			int sizrnd = RndGen.nextInt(256);
			// Other kinds take the small range with odds of sizrndthres in 256. With distt 0.4 and
			// WholeScale 1 the threshold is 228, and the range clamps to 0.03 to 0.08; a threshold
			// of 256 or more always picks it.
			int sizrndthres = (int)(200.0 * sizefact/WholeScale) + 128;
			if( sizrnd < sizrndthres ){
				sizemin = 0.02f * WholeScale;
				if(sizemin<0.03f ) sizemin = 0.03f;
				sizemax = 0.07f * WholeScale;
				if(sizemax<0.08f ) sizemax = 0.08f;
				}
			else{

				if( TextureIndex == 0 ){
					sizemin = 0.05f * WholeScale;
					sizemax = 0.14f * WholeScale;
					}
				else if( TextureIndex == 1 ){
					sizemin = 0.15f * WholeScale;
					sizemax = 0.20f * WholeScale;
					}
				else{
					sizemin = 0.05f * WholeScale;
					sizemax = 0.20f * WholeScale;
					}
				}
			}
			
		
		if( TextureIndex == 0 ){
			; // no extra scaling
			}
		else if( TextureIndex == 1 ){
			if(Kind == 0 ){
				sizemax = (float)(sizemax * 1.00);
				}
			else{
				sizemax = (float)(sizemax * 1.50);
				}
			}
		else{
			if(Kind == 0 ){
				sizemax = (float)(sizemax * 1.00);
				}
			else{
				sizemax = (float)(sizemax * 1.50);
				}
			}
		
		// Kind 0 gets WholeScale only here, since other kinds already folded it into their ranges;
		// those get a flat 1.2 instead.
		if(Kind == 0 ){
			sizemax = sizemax * WholeScale;
			sizemin = sizemin * WholeScale;
			}
		else{
			sizemax = sizemax * 1.2f;
			sizemin = sizemin * 1.2f;
			}
		sizex = sizemin + (sizemax-sizemin) * cal_frandzp();
		sizey = sizemin + (sizemax-sizemin) * cal_frandzp();

		// When sizemax is below sizemin, as with the kind 0 clamp to 0, the draw falls below
		// sizemin and both sides are lifted to sizemin.
		if(sizex < sizemin)sizex = sizemin;
		if(sizey < sizemin)sizey = sizemin;
		
		// After the swap, sizex is the longer side, which the aspect limits below depend on.
		if(sizey>sizex){
			float sizet=sizex;
			sizex=sizey;
			sizey=sizet;
			}
		if(Kind == 0 ){
			if(sizex>sizey*1.5)sizex=sizey*1.5f;
			}
		else{
			
			// At distt 0.4, sizey may be at most sizex divided by 1.6. If the ratio still exceeds
			// 1.5, both sides shrink by 0.75, which keeps the ratio.
			if(sizey>sizex/(1.0f+1.5f*distt))sizey=sizex/(1.0f+1.5f*distt);
			if(sizex>sizey*1.5){
				sizex=(float)(sizex*0.75);
				sizey=(float)(sizey*0.75);
				}
			
			}


		// Kind 0 lives 3.0 to 3.5 seconds. Other kinds live 6.5 to 7.0 seconds with texture 2, 5.0
		// to 5.5 with texture 0, and keep the base time with texture 1.
		if(Kind == 0 ){
			LifeTime = (float)( LifeTime + 1.5 );
			}
		else{
			if( TextureIndex == 2 ){
				LifeTime = (float)( LifeTime + 5.0 );
				}
			else if( TextureIndex == 0 ){
				LifeTime = (float)( LifeTime + 3.5 );
				}
		}
		// With odds of 64 in 256, kind 0 gets a factor of 2 to 6 that multiplies the acceleration
		// along the direction axis in updateShape.
		if( Kind == 0 && RndGen.nextInt(256) < 64 ){
			extra0 = true;
			extraFact0 = 2.0f+4.0f*cal_frandzp();
			}
		else{
			extra0 = false;
			extraFact0 = 1.0f;
			}

		
		float  tex_aspect=1.0f;
		// Point 0 is the center, and points 1 to 8 walk the corners and edge midpoints; point 9
		// repeats point 1 to close the ring.
		vertex[0] = 0.0f;
		vertex[1] = 0.0f;
		
		vertex[2] = -0.5f*sizex*tex_aspect;
		vertex[3] = -0.5f*sizey;

		vertex[4] = 0.0f*sizex*tex_aspect;
		vertex[5] = -0.5f*sizey;

		vertex[6] = 0.5f*sizex*tex_aspect;
		vertex[7] = -0.5f*sizey;

		vertex[8] = 0.5f*sizex*tex_aspect;
		vertex[9] = 0.0f*sizey;

		vertex[10] = 0.5f*sizex*tex_aspect;
		vertex[11] = 0.5f*sizey;

		vertex[12] = 0.0f*sizex*tex_aspect;
		vertex[13] = 0.5f*sizey;

		vertex[14] = -0.5f*sizex*tex_aspect;
		vertex[15] = 0.5f*sizey;

		vertex[16] = -0.5f*sizex*tex_aspect;
		vertex[17] = 0.0f*sizey;

		vertex[18] = -0.5f*sizex*tex_aspect;
		vertex[19] = -0.5f*sizey;
		
		float rot=rott;
		
		
		
		Alpha=1.0f;
	
		animationStart=System.currentTimeMillis();
		
		// Kind 0 particles whose sides both exceed half of sizemax switch to BloodMode 1, which
		// replaces the rotation with pi/2.
		if(Kind == 0 ){
			if(sizex>sizemax*0.5 && sizey>sizemax*0.5 && sizex < sizey*2.0 ){
				BloodMode = 1;
				LifeTimeH = 0.5f*LifeTime;
				SrcRot = rott;
				VxMax = 0.012f* (0.4f+0.4f*cal_frandzp());
				VyMax = 0.012f* (0.4f+0.4f*cal_frandzp());
				rot = 0.5f * pi;
				DstRot = rot;
				acc[1] = -0.00005f* (0.4f+0.4f*cal_frandzp());
				}
			else{
				BloodMode = 0;
				VxMax = 0.001f;
				VyMax = 0.001f;
				}
			}
		else{
			BloodMode = 0;
			VxMax = 0.001f;
			VyMax = 0.001f;
			}


		// Only the offsets are rotated, so position stays the pivot.
		for(i=0; i < 10; i++){
        	float tx = vertex[i*2+0];
        	float ty = vertex[i*2+1];
       		vertex[i*2+0] = cosf(rot) * tx - sinf(rot) * ty;
       		vertex[i*2+1] = sinf(rot) * tx + cosf(rot) * ty;
       		}
       		
		VxMax = VxMax * WholeScale;
		VyMax = VyMax * WholeScale;
		
			if(kind == 0 ){
				accScaleX = 1.0f + 1.0f * cal_frandzp();
				accScaleY =(0.1f +2.0f * cal_frandzp()) ;
				}
			else{
				accScaleX = 1.0f + 1.0f * cal_frandzp();
				accScaleY =(1.0f +0.5f * cal_frandzp()) ;
				}
		
		// Setting PrevTime equal to CurrTime makes the first update step measure from init.
		CurrTime = System.currentTimeMillis();
		PrevTime = CurrTime;
		
        for(i=0; i < 10; i++){
        	float tx = vertex[i*2+0];
        	float ty = vertex[i*2+1];
			_vertex[ i*2 + 0 ] = position[0] + tx;
			_vertex[ i*2 + 1 ] = position[1] + ty;
		
			for(int j = 0; j < 4;j++){
				_color[i*4+j] = color[i*4+j];
				}
			}
		fillVertex();
		fillColors();
		fillTexture();
	 }

	private float sinf(double a){
		float b;
		b=(float)Math.sin(a);
		return b;
		}
	private float cosf(double a){
		float b;
		b=(float)Math.cos(a);
		return b;
		}
	 
	 /**
	  * Replays the frame saved by the last updateShape call; casting the floats to byte restores
	  * the signed color bytes.
	  */
	 public void updateShape0(){
	TextureID = ParamSaveInt[0];


		for( int i = 0; i < 20; i++ ){
			_vertex[ i ] = ParamSaveFloat[ i ];
			texcoord[ i ] = ParamSaveFloat[ i + 20 ];
			}

		for( int i = 0; i < 40; i++ ){
			_color[ i ] = (byte)(ParamSaveFloat[ i + 40 ]);
			}


		fillVertex();
		fillColors();
		fillTexture();
		}
	 
	 /**
	  * Returns 1, leaving the buffers untouched, when the lifetime is over or the projected shape
	  * has collapsed; otherwise it writes a frame and returns 0.
	  */
	 public int updateShape(   int kind, int texind, float acclx, float accly )
	 {
		 CurrTime = System.currentTimeMillis();

		 // rat runs from 0 to 1 over the lifetime, and alpha is scaled by 1 minus rat squared, so
		 // halfway through it keeps 75 percent.
		 float tim=(CurrTime - animationStart)/1000.0f;
		 if( tim > LifeTime ) return 1;
        float rat=tim/LifeTime,rat2;
        rat2=rat*rat;
       
		// timfact counts 33 ms frames, so 66 ms gives 2. Positions use the old velocity, which
		// then takes the acceleration computed on the previous call, so the first call moves
		// nothing.
		float timfact = (float)(CurrTime - PrevTime)/1000.0f/0.033f;
		PrevTime = CurrTime;
	 int i;
	for(i=0;i<10;i++){
	
		vertex[i*2+0] = vertex[i*2+0] + _vert_vel[i*2+0] * timfact;
		vertex[i*2+1] = vertex[i*2+1] + _vert_vel[i*2+1] * timfact;
		_vert_vel[i*2+0] = _vert_vel[i*2+0] + _vert_acc[i*2+0] * timfact;
		_vert_vel[i*2+1] = _vert_vel[i*2+1] + _vert_acc[i*2+1] * timfact;
		}
	
	
	
	    float evx, evy, acclabs;
		evx= acclx;
		evy= accly;
	    
	    // accly at or below 0 maps to -1; above 0 it maps to -1 plus twice accly, so 0.5 gives 0.
	    if(evy<=0.0f)evy=-1.0f;
	    else evy= -1.0f + (evy* 2.0f);
		acclabs=(float)Math.sqrt( evx*evx + evy*evy  );
		
		// Near-zero input falls back to the direction (0, 1); otherwise the negated unit vector is
		// used.
		if(acclabs<0.01f){
			evx = 0.0f;
			evy = 1.0f;
			}
		else{
			evx = -evx/acclabs;
			evy = -evy/acclabs;
			}

	    float aevx = Math.abs(evx);
	    float aevy = Math.abs(evy);
	    
	    // acclabs becomes the larger component of a unit vector, from about 0.707 on a diagonal to
	    // 1 on an axis, and it scales every acceleration.
	    acclabs=aevx; 
	    if( aevy > acclabs ) acclabs = aevy;
	    if(acclabs > 1.0f) acclabs = 1.0f;
		
    float nxx = evx;
    float nyy = evy;
    // The tangent is the normal turned a quarter turn clockwise, so the projection below and the
    // px, py mapping are inverses.
    float txx = nyy;
    float tyy = -nxx;

  
	float vtx[] = new float[10];
	float vty[] = new float[10];
	for( i=0; i<10; i++){
		float fx=vertex[i*2+0];
		float fy=vertex[i*2+1];
		vtx[i] = fx*txx + fy*tyy;
		vty[i] = fx*nxx + fy*nyy;
		}

   // Point 9 duplicates point 1, so that point counts twice in the mean.
   float minx=10000.0f;
   float maxx=-minx;
   float miny=10000.0f;
   float maxy=-miny;

   float mx=0.0f;
   float my=0.0f;   float x,y;
   for( i=0; i<10; i++){
     x=vtx[i];
     y=vty[i];
     if(x<minx)minx=x;
     if(x>maxx)maxx=x;
     if(y<miny)miny=y;
     if(y>maxy)maxy=y;
     mx+=x;
     my+=y;
 	}
  mx/=10;
  my/=10;


  // A flat box would divide by zero in ratx or raty.
  boolean skip=false;
  if( minx>=maxx ) skip = true;
  if( miny>=maxy ) skip = true;

  if( skip ) return 1;
  if( !skip ){
    float ratx = 1.0f/(maxx-minx);
    float raty = 1.0f/(maxy-miny);
    float nx,ny;
    float nmx = (mx-minx)*ratx;
	// The pull target shifts by up to 0.8 either way and is redrawn on every call.
	nmx = (float)(nmx + 0.80 * cal_frandmp());
   float px,py;
   if(kind==0){
     float ax,ay,ampx,ampy;
     float scalex, scaley;
     float scalex0, scaley0;
     float offx,offy;

     // For texture 2, nx is inset to [0.35, 0.65] and ny is scaled by 0.75.
     if(texind==0){
      offx=0.2f; offy=0.0f;
      scalex0 = (float)( 0.00001f * accScaleX * 1.0 );
      scaley0 = (float)( 0.00001f * accScaleY * 1.0 );
      }
     else if(texind==1){
      offx=0.2f; offy=0.0f;
      scalex0 = (float)( 0.000045f * accScaleX * 1.0 );
      scaley0 = (float)( 0.000045f * accScaleY * 1.0 );
     }
     else{
      offx=0.35f; offy=0.25f;
      scalex0 = (float)( 0.00005f * accScaleX * 1.0 );
      scaley0 = (float)( 0.00005f * accScaleY * 1.0 );
     }

     for( i=0; i<10; i++){
      nx=(vtx[i]-minx)*ratx;
      ny=(vty[i]-miny)*raty;

      if(texind==0 || texind==1){
       ;
      }
      else{
       nx = offx + (1.0f-2.0f*offx)*nx;
       ny = 0.0f + ((1.0f - 1.0f*offy) * ny);
      }

      scalex = scalex0 * (1.0f);
      scaley = scaley0 * (1.0f);

     
      // With offx 0.2 and ny 0.5, ampx is 0.25 times 0.8 plus 0.2, giving 0.4, and ampy is 0.75.
      ampx = ny*ny;
      ampy = (1.0f-ampx);
      ampx = (1.0f-offx)*(ampx) + offx;
      ax = (nmx-nx)*ampx*scalex* WholeScale;
      ay = (-1.0f) * ampy*scaley* WholeScale;
      if( extra0 ==true ) ay = ay * extraFact0; 


     ax*=acclabs;
     ay*=acclabs * varyParam1;
     px = txx*ax + nxx*ay;
     py = tyy*ax + nyy*ay;
     _vert_acc[i*2+0] = px;
     _vert_acc[i*2+1] = py;
     }
   }
   
   else{
	   // Other kinds use a linear ny profile from 0.75 to 1, with a base scale along the normal
	   // one fifth of the sideways one.
	   float  scalex0, scaley0, offx;
        offx=0.75f;
       scalex0 = (0.00005f * accScaleX);
       scaley0 = (0.00001f * accScaleY);

      for( i=0; i<10; i++){
       nx=(vtx[i]-minx)*ratx;
       ny=(vty[i]-miny)*raty;

       float scalex = scalex0 * (1.0f);
       float scaley = scaley0 * (1.0f);
       float ampx = ny;
       float ampy = (1.0f-ampx);
       ampx = (1.0f-offx)*ampx + offx;
       float ax = (nmx-nx)*ampx*scalex* WholeScale;
        float ay = (-1.0f) * ampy*scaley* WholeScale;
        if( extra0 ==true ) ay = ay * extraFact0; 

       float axx = ax * acclabs;
       float ayy = ay * acclabs;

        if( extra0 ==true ) ayy = ayy * extraFact0; 

       px = txx*axx + nxx*ayy;
       py = tyy*axx + nyy*ayy;

       _vert_acc[i*2+0] = px;
       _vert_acc[i*2+1] = py;
      }
   }
  }


	
	// Colors are copied from color on every call, so the fade applies to the original alpha and
	// does not compound.
	for(i=0; i < 10; i++){
				float tx = vertex[i*2+0];
        	float ty = vertex[i*2+1];
        
			_vertex[ i*2 + 0 ] = position[0] + tx;
			_vertex[ i*2 + 1 ] = position[1] + ty;
		
			for(int j = 0; j < 4;j++){
				_color[i*4+j] = color[i*4+j];
				}
			// fade alpha out over the lifetime
			_color[i*4+3] = (byte)( (_color[i*4+3]&0xff) * (1.0f - rat2) );
			}

	ParamSaveInt[0] = TextureID;
	for( i = 0; i < 20; i++ ){
		ParamSaveFloat[ i ] = _vertex[ i ];
		ParamSaveFloat[ i + 20 ] = texcoord[ i ];
		}
	for( i = 0; i < 40; i++ ){
		ParamSaveFloat[ i + 40 ] = _color[ i ];
		}


		fillVertex();
		fillColors();
		fillTexture();
		return 0;
		}
	
	}
