package gl.wallpaper.core;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import util.BezierCurve;

//Renders an external texture onto a quad

public final class TextureRenderer implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer
{
	//Surface texture backed by the external texture
	public SurfaceTexture surfaceTexture;
	//Offset in the scaled picture's units, user zoom, and the video's own scale
	public float offsetX = 0, offsetY = 0, zoom = 1, scaleX = 1, scaleY = 1;
	private float viewScaleX = 1, viewScaleY = 1, brightness = 1;
	private float clearRed = 0, clearGreen = 0, clearBlue = 0, clearAlpha = 0;
	private int brightnessHandle;
	//Zoom-in animation: remaining scale in percent over time, and when it started (-1 holds it at the start)
	private BezierCurve animationCurve;
	private int animationDuration;
	private long animationStart;
	private WallpaperGLView view;		//View that is asked to render new frames
	private int program, textureId, positionHandle, texCoordsHandle, stMatrixHandle, mvpMatrixHandle;
	private FloatBuffer vertexBuffer;	//Buffers to hold vertex and texture coordinate data
	private FloatBuffer texCoordBuffer;
	private final float[] texCoordArray;
	private float[] stMatrix, mvpMatrix;	//Texture transform and model-view-projection matrices
	private boolean initialized;		//Whether the quad has been set up

	//Constructor
	public TextureRenderer(WallpaperGLView view)
	{
		this.view = view;
		program = textureId = positionHandle = texCoordsHandle = stMatrixHandle = mvpMatrixHandle = 0;
		// Four vertices, each written as (s, t, 0, 1), matching the 4-component texCoords
		// attribute. They pair with the quad corners top-left, bottom-left, bottom-right and
		// top-right.
		texCoordArray = new float[] {0f, 1f, 0f, 1f, 0f, 0f, 0f, 1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f, 1f };
		stMatrix = new float[16];
		mvpMatrix = new float[16];
		Matrix.setIdentityM(mvpMatrix, 0);
		// 16 floats at 4 bytes each. glVertexAttribPointer reads from a direct buffer in native
		// byte order.
		texCoordBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		texCoordBuffer.put(texCoordArray).position(0);
		Matrix.setIdentityM(stMatrix, 0);
		// The field is still false here, so the default quad is always built.
		if(!initialized)
		{
			initialized = true;
			//Prepare the quad
			setQuadSize(0.5f, 1.0f);
		}
	}

	//Shader sources
	private String vertexShaderCode =
		"uniform mat4 uSTMatrix;\n"
		+ "uniform mat4 uMVPMatrix;\n"
		+ "attribute vec4 position;\n"
		+ "attribute vec4 texCoords;\n"
		+ "varying vec2 outTexCoords;\n"
		+ "void main(void) {\n"
		+ "    outTexCoords = (uSTMatrix * texCoords).xy;\n"
		+ "    gl_Position = uMVPMatrix * position;\n"
		+ "}\n";

	/**
	 * samplerExternalOES needs this extension directive, and it is the only way to sample the
	 * SurfaceTexture's external texture.
	 */
	private String fragmentShaderCode =
		"#extension GL_OES_EGL_image_external : require\n"
		+ "precision mediump float;\n"
		+ "varying vec2 outTexCoords;\n"
		+ "uniform samplerExternalOES texture;\n"
		+ "uniform float brightness;\n"
		+ "void main(void) {\n"
		+ "    vec4 color = texture2D(texture, outTexCoords);\n"
		+ "    gl_FragColor = vec4(color.rgb * brightness, color.a);\n"
		+ "}\n";

	//Compile a shader from source, returns 0 on failure
	private static int compileShader(int type, String shaderCode)
	{
		int shader;
		shader = GLES20.glCreateShader(type);
		if(shader != 0)
		{
			GLES20.glShaderSource(shader, shaderCode);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			// A shader that fails to compile is deleted, so callers only ever see 0.
			if(compiled[0] == 0)
			{
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	//Check for errors
	private static void checkGlError(String op)
	{
		int error;
		// Throws on the first queued error, so any further error flags stay queued.
		while((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	@Override
	public final void onDrawFrame(GL10 gl)
	{
		// No texture exists when the program could not be built; the frame is then only cleared.
		if(surfaceTexture != null)
		{
			//Latch the newest frame
			surfaceTexture.updateTexImage();
			//Put the matrix in stMatrix
			surfaceTexture.getTransformMatrix(stMatrix);
		}
		//Clear the screen
		gl.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
		// updateTexImage and getTransformMatrix must run on the GL thread with the context
		// current, which onDrawFrame guarantees.
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);
		//Set up the texture
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		//Vertex positions
		GLES20.glVertexAttribPointer(positionHandle, 3, GL10.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(positionHandle);
		//Texture coordinates
		GLES20.glVertexAttribPointer(texCoordsHandle, 4, GL10.GL_FLOAT, false, 0, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(texCoordsHandle);

		GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
		float scale = animationScale() * zoom;
		Matrix.setIdentityM(mvpMatrix, 0);
		Matrix.scaleM(mvpMatrix, 0, viewScaleX * scale * scaleX, viewScaleY * scale * scaleY, 1f);
		Matrix.translateM(mvpMatrix, 0, offsetX, offsetY, 0f);
		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
		GLES20.glUniform1f(brightnessHandle, brightness);
		//Draw the quad
		gl.glDrawArrays(GLES11.GL_TRIANGLE_FAN, 0, 4);
		// Blocks until the GPU has finished the draw before the frame is swapped.
		gl.glFinish();
		//Keep drawing while the animation plays, even without new video frames
		if(animationCurve != null && animationStart >= 0 && SystemClock.uptimeMillis() - animationStart < animationDuration)
		{
			view.requestRender();
		}
	}

	//Scale of the zoom-in animation at this moment, 1 when there is none or it has ended
	float animationScale()
	{
		if(animationCurve == null)
		{
			return 1f;
		}
		long elapsed = animationStart < 0 ? 0 : SystemClock.uptimeMillis() - animationStart;
		if(elapsed >= animationDuration)
		{
			return 1f;
		}
		return (float) (1 + animationCurve.yForX((int) elapsed) / 100);
	}

	public void setOffset(float x, float y)
	{
		offsetX = x;
		offsetY = y;
	}

	public void setScale(float zoom)
	{
		this.zoom = zoom;
	}

	public void setVideoScale(float x, float y)
	{
		scaleX = x;
		scaleY = y;
	}

	public void setViewScale(float x, float y)
	{
		viewScaleX = x;
		viewScaleY = y;
	}

	public void setBrightness(float b)
	{
		brightness = b;
	}

	public void setBackgroundColor(int argb)
	{
		clearAlpha = (argb >>> 24) / 255f;
		clearRed = ((argb >> 16) & 0xff) / 255f;
		clearGreen = ((argb >> 8) & 0xff) / 255f;
		clearBlue = (argb & 0xff) / 255f;
	}

	/**
	 * Zooms in from startPercent % to 100 % over durationMs, eased along the cubic curve with the
	 * control points (x1 %, y1 %) and (x2 %, y2 %) of (time, progress). BezierCurve runs from the
	 * whole remaining zoom down to none, so each progress y is given as 100 - y.
	 */
	public void setAnimation(int durationMs, int startPercent, int x1, int y1, int x2, int y2)
	{
		animationDuration = durationMs;
		animationCurve = new BezierCurve(durationMs, startPercent - 100, x2, 100 - y2, x1, 100 - y1);
		playAnimation();
	}

	public void playAnimation()
	{
		animationStart = SystemClock.uptimeMillis();
		view.requestRender();
	}

	public void resetAnimation()
	{
		animationStart = -1;
	}

	public void disableAnimation()
	{
		animationCurve = null;
	}

	//While adjusting, render continuously so offset and zoom changes show at once
	public void beginAdjust()
	{
		view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	public void endAdjust()
	{
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * This may be called on any thread. requestRender is safe to call from any thread.
	 */
	@Override
	public final void onFrameAvailable(SurfaceTexture st)
 	{
		//Request a render so the new frame gets drawn
		view.requestRender();
	}

	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The viewport covers the whole surface, so the clip-space quad stretches with the
		// surface's aspect ratio.
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		//Create shaders and link them to a program
		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

	        if((vertexShader == 0) || (pixelShader == 0))
		{
			program = 0;
		}
		else
		{
			//Returns 0 if allocation failed
			program = GLES20.glCreateProgram();
			if(program != 0)
			{
				GLES20.glAttachShader(program, vertexShader);
				checkGlError("glAttachShader");

				GLES20.glAttachShader(program, pixelShader);
				checkGlError("glAttachShader");

				GLES20.glLinkProgram(program);
				int[] linkstatus = new int[1];
				GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkstatus, 0);
				// If linking fails, the program is dropped and program stays 0.
				if(linkstatus[0] != GLES20.GL_TRUE)
				{
					GLES20.glDeleteProgram(program);
					program = 0;
				}
			}
		}

		//Look up the shader locations and create the texture
		if(program != 0)
		{
			positionHandle = GLES20.glGetAttribLocation(program, "position");
			checkGlError("glGetAttribLocation");
			// Only position is checked. A missing uniform returns -1, and glUniform silently
			// ignores that location.
			if(positionHandle == -1)
			{
				throw new RuntimeException("Could not get attrib location for position");
			}
			texCoordsHandle = GLES20.glGetAttribLocation(program, "texCoords");

			stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
			mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
			brightnessHandle = GLES20.glGetUniformLocation(program, "brightness");
			//Generate the handle for the texture
			int[] textures = new int[1];
			//Parameters:number of new textures to create, array for retrieving the handles, offset
			GLES20.glGenTextures(1, textures, 0);
			// The texture must be bound to the external target so SurfaceTexture can attach its
			// image stream to this name.
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			//Create a surface texture on the new texture object
			surfaceTexture = new SurfaceTexture(textures[0]);
			//Register the listener
			surfaceTexture.setOnFrameAvailableListener(this);
			// If no program was built, textureId stays 0 and surfaceTexture stays unset.
			textureId = textures[0];
		}
		// This is called whether or not the program was built.
		view.listener.redraw();
	}

	//Create a quad going around center with the given size
	public final void setQuadSize(float x, float y)
	{
		// With the identity MVP, setQuadSize(0.5, 1.0) spans x from -0.5 to 0.5 and y from -1 to
		// 1, which is half the viewport width at full height.
		float[] vertexArray = new float[] { -x, y, 0f, -x, -y, 0f, x, -y, 0f, x, y, 0f };
		// 4 vertices × 3 components × 4 bytes = 48 bytes.
		vertexBuffer = ByteBuffer.allocateDirect(3 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertexArray).position(0);
		//Rotation of zero degrees around the z axis
		Matrix.rotateM(mvpMatrix, 0, 0.0f, 0.0f, 0.0f, 1.0f);
	}
}
