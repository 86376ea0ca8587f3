/*
 * Draws the stereo wallpaper in two GLES 3.0 passes driven by a StereoMotion. The constructor
 * compiles two shader programs, uploads a main image and a depth image for the chosen variant, and
 * creates an offscreen texture with its framebuffer. It also builds one shared quad buffer with a
 * vertex array per program. render() first draws main plus depth with the motion shift into the
 * offscreen texture, then draws that texture together with the main image to the screen through a
 * crop matrix scaled by the motion scale; close() deletes the GL objects.
 */
package io.github.talrolix.hyperalive;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class StereoRenderer implements WallpaperRenderer {
    private final int width,height; final StereoMotion motion;
    private AssetGl split, compose; private final int[] textures=new int[3], framebuffer=new int[1], vaos=new int[2], vbo=new int[1];
    /**
     * crop holds the per-frame texture-coordinate matrix; cropX and cropY are the fraction of the
     * image shown on each axis at scale 1.
     */
    private final float[] crop=new float[16], flip=new float[16]; private float cropX, cropY;
    StereoRenderer(AssetManager assets,int variant,boolean dark,int width,int height,int mode) throws IOException { this(assets,variant,dark,width,height,mode,false); }
    StereoRenderer(AssetManager assets,int variant,boolean dark,int width,int height,int mode,boolean keepLock) throws IOException {
        this.width=width; this.height=height;
        // Variants 501 to 503 map to image versions 4 to 6; any other variant must already be 4 to
        // 6.
        int version=variant>=501&&variant<=503?variant-497:variant;
        if(version<4||version>6) throw new IOException("Unknown Stereo variant: "+variant);
        motion=new StereoMotion(mode, keepLock);
        // A failure anywhere below releases what was already created before rethrowing; close()
        // skips programs that are still null, and GL ignores deleting name 0.
        try {
        split=new AssetGl(assets,"stereo/vertex_split.glsl","stereo/fragment_mixformanual.glsl"); compose=new AssetGl(assets,"stereo/vertex.glsl","stereo/fragment_blur.glsl");
        // Dimensions are read before upload() because upload() recycles the bitmap.
        GLES30.glGenTextures(3,textures,0); Bitmap main=bitmap(assets,"stereo/mz_stereo_main_v"+version+".webp"); int mainWidth=main.getWidth(),mainHeight=main.getHeight(); upload(textures[0],main);
        Bitmap depth=bitmap(assets,"stereo/mz_stereo_depth_v"+version+".png");
        // A depth image narrower than the main one is scaled to the main size, and the original is
        // recycled only when a new bitmap was made.
        if(depth.getWidth()<mainWidth){Bitmap resized=Bitmap.createScaledBitmap(depth,mainWidth,mainHeight,true);if(resized!=depth)depth.recycle();depth=resized;}upload(textures[1],depth);
        // Fits the image aspect to the surface and keeps 96% of it: a 2000×1000 image on a
        // 1080×2400 surface is wider, so cropX = 0.96 × 1000×1080 / (2400×2000) = 0.216 while
        // cropY stays 0.96.
        cropY=cropX=0.96f;if(mainWidth/(float)mainHeight>width/(float)height)cropX*=(float)mainHeight*width/((float)height*mainWidth);else cropY*=(float)mainWidth*height/((float)width*mainHeight);
        // The offscreen target has the surface's size and is allocated without data.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,textures[2]);parameters();GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D,0,GLES30.GL_RGBA,width,height,0,GLES30.GL_RGBA,GLES30.GL_UNSIGNED_BYTE,null);
        GLES30.glGenFramebuffers(1,framebuffer,0);GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER,framebuffer[0]);GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER,GLES30.GL_COLOR_ATTACHMENT0,GLES30.GL_TEXTURE_2D,textures[2],0);
        if(GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)!=GLES30.GL_FRAMEBUFFER_COMPLETE)throw new IOException("Stereo framebuffer incomplete");GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER,0);
        // Four vertices of x, y, u, v floats (16 bytes each, 64 in all) in triangle-strip order:
        // top-left, top-right, bottom-left, bottom-right, with v = 0 at the top.
        FloatBuffer quad=ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();quad.put(new float[]{-1,1,0,0,1,1,1,0,-1,-1,0,1,1,-1,1,1}).flip();
        GLES30.glGenBuffers(1,vbo,0);GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER,vbo[0]);GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER,64,quad,GLES30.GL_STATIC_DRAW);
        GLES30.glGenVertexArrays(2,vaos,0);setup(0,split);setup(1,compose);GLES30.glBindVertexArray(0);GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER,0);
        // Negates y and z, mirroring the quad vertically for the offscreen pass only.
        Matrix.setIdentityM(flip,0);flip[5]=-1;flip[10]=-1;
        // Sampler units: split reads the main image on unit 0 and depth on unit 1; compose reads
        // the offscreen result on unit 0 and the main image on unit 1, and render() binds textures
        // to match.
        split.use();split.matrix("uMVPMatrix",flip);split.f("focus",.6f);GLES30.glUniform1i(split.at("texture"),0);GLES30.glUniform1i(split.at("depthtexture"),1);
        compose.use();compose.f("focus",.6f);compose.f("u_dark_strength",dark?1f:0f);GLES30.glUniform1i(compose.at("texture"),0);GLES30.glUniform1i(compose.at("oritexture"),1);GLES30.glUniform1i(compose.at("needrepeat"),0);
        } catch(IOException|RuntimeException failure) { close(); throw failure; }
    }
    /**
     * Decodes without density scaling into ARGB_8888 and turns a failed decode into an
     * IOException.
     */
    private static Bitmap bitmap(AssetManager assets,String name) throws IOException {try(InputStream input=assets.open(name)){BitmapFactory.Options options=new BitmapFactory.Options();options.inScaled=false;options.inPreferredConfig=Bitmap.Config.ARGB_8888;Bitmap bitmap=BitmapFactory.decodeStream(input,null,options);if(bitmap==null)throw new IOException("Invalid Stereo texture: "+name);return bitmap;}}
    private static void parameters(){GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,GLES30.GL_TEXTURE_MIN_FILTER,GLES30.GL_LINEAR);GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,GLES30.GL_TEXTURE_MAG_FILTER,GLES30.GL_LINEAR);GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,GLES30.GL_TEXTURE_WRAP_S,GLES30.GL_CLAMP_TO_EDGE);GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,GLES30.GL_TEXTURE_WRAP_T,GLES30.GL_CLAMP_TO_EDGE);}
    /**
     * Recycles the bitmap even when the upload throws, so callers must not use it afterwards.
     */
    private static void upload(int name,Bitmap bitmap){try{GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,name);parameters();GLUtils.texImage2D(GLES30.GL_TEXTURE_2D,0,bitmap,0);}finally{bitmap.recycle();}}
    private void setup(int index,AssetGl program) throws IOException{GLES30.glBindVertexArray(vaos[index]);attribute(program,"aPosition",0);attribute(program,"aTextureCoordinate",8);}
    /**
     * Both attributes read from the shared buffer with a 16-byte stride, position at offset 0 and
     * texture coordinate at offset 8; a missing attribute fails construction.
     */
    private static void attribute(AssetGl shader,String name,int offset) throws IOException{int location=GLES30.glGetAttribLocation(shader.id,name);if(location<0)throw new IOException("Missing Stereo attribute: "+name);GLES30.glEnableVertexAttribArray(location);GLES30.glVertexAttribPointer(location,2,GLES30.GL_FLOAT,false,16,offset);}
    private static void bind(int unit,int texture){GLES30.glActiveTexture(GLES30.GL_TEXTURE0+unit);GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,texture);}
    @Override public WallpaperMotion motion(){return motion;}
    void configure(int strength,boolean allowAod){motion.configure(strength,allowAod);}
    @Override public void render(){
        // Resets state that other drawing may have changed before either pass runs.
        GLES30.glViewport(0,0,width,height);GLES30.glDisable(GLES30.GL_SCISSOR_TEST);GLES30.glDisable(GLES30.GL_BLEND);GLES30.glDisable(GLES30.GL_DEPTH_TEST);GLES30.glDisable(GLES30.GL_CULL_FACE);
        // Pass one renders into the offscreen framebuffer.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER,framebuffer[0]);split.use();bind(0,textures[0]);bind(1,textures[1]);GLES30.glUniform2f(split.at("shift"),motion.shiftX(),motion.shiftY());GLES30.glBindVertexArray(vaos[0]);GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP,0,4);
        // Pass two scales texture coordinates by sx, sy and translates them by (1 - s) / 2 to keep
        // them centred; with cropX 0.216 and scale 0.87, sx is about 0.188 starting at 0.406.
        // Texture unit 0 is left active afterwards.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER,0);compose.use();bind(0,textures[2]);bind(1,textures[0]);float sx=cropX*motion.scale(),sy=cropY*motion.scale();Matrix.setIdentityM(crop,0);crop[0]=sx;crop[5]=sy;crop[12]=(1-sx)*.5f;crop[13]=(1-sy)*.5f;compose.matrix("uTexMatrix",crop);GLES30.glUniform2f(compose.at("shift"),motion.shiftX(),motion.shiftY());GLES30.glBindVertexArray(vaos[1]);GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP,0,4);GLES30.glBindVertexArray(0);GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
    }
    @Override public void close(){if(split!=null)split.close();if(compose!=null)compose.close();GLES30.glDeleteTextures(3,textures,0);GLES30.glDeleteFramebuffers(1,framebuffer,0);GLES30.glDeleteBuffers(1,vbo,0);GLES30.glDeleteVertexArrays(2,vaos,0);}
}
