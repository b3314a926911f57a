package gl.wallpaper.core;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//Renders an external texture onto a quad

final class TextureRenderer implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer
{
	//Surface texture backed by the external texture
	SurfaceTexture surfaceTexture;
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
		+ "void main(void) {\n"
		+ "    gl_FragColor = texture2D(texture, outTexCoords);\n"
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
	public final void onDrawFrame(GL10 gl10)
	{
		//Latch the newest frame
		surfaceTexture.updateTexImage();
		//Put the matrix in stMatrix
		surfaceTexture.getTransformMatrix(stMatrix);
		//Clear the screen
		gl10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		// updateTexImage and getTransformMatrix must run on the GL thread with the context
		// current, which onDrawFrame guarantees.
		gl10.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);
		//Set up the texture
		gl10.glActiveTexture(GL10.GL_TEXTURE0);
		gl10.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		//Vertex positions
		GLES20.glVertexAttribPointer(positionHandle, 3, GL10.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(positionHandle);
		//Texture coordinates
		GLES20.glVertexAttribPointer(texCoordsHandle, 4, GL10.GL_FLOAT, false, 0, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(texCoordsHandle);

		GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
		//Draw the quad
		gl10.glDrawArrays(GLES11.GL_TRIANGLE_FAN, 0, 4);
		// Blocks until the GPU has finished the draw before the frame is swapped.
		gl10.glFinish();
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
	public final void onSurfaceChanged(GL10 gl10, int width, int height)
	{
		// The viewport covers the whole surface, so the clip-space quad stretches with the
		// surface's aspect ratio.
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public final void onSurfaceCreated(GL10 gl10, EGLConfig glEglConfig)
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
