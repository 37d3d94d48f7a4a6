/*
 * Loads animation definitions, module geometry and images from bundled resources and draws
 * animation frames clipped to either a full 176×220 area or a band from y 29 to 209.
 * loadAnimations decides which animations are resident. For each new one it reads frames and
 * sequences, then loadGraphics reads module bounds and either a whole image (mode 0) or
 * palette-compressed run-length tiles (mode 1). Images are shared through static reference-counted
 * slots. Mode-1 modules are decoded on demand into per-slot ring caches keyed by module and
 * palette, which addCacheSlots and initCache must size before any drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 动画类
public final class Animation
{
	/**
	 * Indexed by animation number; an entry is null while that animation is not loaded.
	 */
	public static Animation[] animations;

	public int animationIndex;

	/**
	 * Shared whole images indexed by imageIndex, so animations naming the same index draw from one
	 * Image.
	 */
	private static Image[] images = new Image[ 7 ];

	/** 当imageRefCounts[x]变成0时，images[x]就会被卸载 */
	private static byte[] imageRefCounts = new byte[ images.length ];

	/** 模块的模式：0为整图切块，1为调色板压缩的模块 */
	private int mode;

	/** 当前使用的图片编号 */
	private int imageIndex;

	/** mode=0时整张图片的宽度 */
	private int width;
	/** mode=0时整张图片的高度 */
	private int height;

	// 模块动画
	/** 压缩的像素数据 */
	private byte[] pixelData;
	/** 每个模块在pixelData里的起始偏移 */
	private int[] frameOffsets;
	/** 各模块的位置和尺寸 */
	private short[] moduleBounds;
	/**
	 * Masking with 65535 reads stored shorts as unsigned 0..65535, so a stored value above 32767
	 * comes back positive instead of negative.
	 */
	private static int valueMask = 65535;
	private static int indexMask = 65535;
	private boolean shortModuleIds;
	private boolean wideOffsets;
	private boolean wideCoords;
	private boolean extendedBits;
	private boolean hasFrameValues;
	private int bitDepth;
	private int pixelMask;
	private int paletteCount;
	private int colorsPerPalette;
	private short[] paletteColors;
	private int[][] palettes;

	// 帧：每个部件4个short（模块、翻转标志、x偏移、y偏移）
	private short[][] frames;
	/**
	 * Returns the Sprite transform constant for the flip pair: 0 is TRANS_NONE, 1 is
	 * TRANS_MIRROR_ROT180 (vertical flip), 2 is TRANS_MIRROR (horizontal flip), and 3 is
	 * TRANS_ROT180 (both flips).
	 */
	public static final int combineFlags( final boolean flipX, final boolean flipY )
	{
		if( flipX )
		{
			return flipY ? 3 : 2;
		}
		return flipY ? 1 : 0;
	}
	public static final void setClip( final Graphics graphics, final int x, final int y, final int width, final int height )
	{
		graphics.setClip( x, y, width, height );
	}
	/**
	 * Trims the rectangle to x 0..176 and y 0..220 before setting it as the clip; for example y=-5
	 * with height 20 becomes y=0 with height 15.
	 */
	public static final void clipToScreen( final Graphics graphics, int x, int y, int width, int height )
	{
		if( y < 0 )
		{
			height += y;
			y = 0;
		}
		if( y + height > 220 )
		{
			height = 220 - y;
		}
		if( x < 0 )
		{
			width += x;
			x = 0;
		}
		if( x + width > 176 )
		{
			width = 176 - x;
		}
		setClip( graphics, x, y, width, height );
	}
	/**
	 * Same trimming, but the vertical band runs from 29 to 209; for example y=20 with height 30
	 * becomes y=29 with height 21.
	 */
	public static final void clipToPlayfield( final Graphics graphics, int x, int y, int width, int height )
	{
		if( y < 29 )
		{
			height += y - 29;
			y = 29;
		}
		if( y + height > 209 )
		{
			height = 209 - y;
		}
		if( x < 0 )
		{
			width += x;
			x = 0;
		}
		if( x + width > 176 )
		{
			width = 176 - x;
		}
		setClip( graphics, x, y, width, height );
	}
	/**
	 * Each input byte holds a palette index in its low itemBits bits and run length minus one in
	 * the remaining high bits; with itemBits 4, byte 0x32 paints 4 pixels of palette entry 2.
	 * Pixels are written row-major into output starting at 0.
	 */
	public static final void decodeRle( final byte[] input, int inputOffset, final int width, final int height, final int itemBits, final int itemMask, final int[] palette, final int[] output )
	{
		final int totalPixels = width * height;
		for( int pixelIndex = 0; pixelIndex < totalPixels; )
		{
			final int encoded = input[ inputOffset++ ] & 0xFF;
			final int runLength = 1 + ( encoded >> itemBits );
			final int color = palette[ encoded & itemMask ];
			// A zero colour is treated as transparent: the run is skipped and the output keeps
			// whatever was there, so callers clear the buffer first.
			if( color != 0 )
			{
				final int endIndex = pixelIndex + runLength;
				while( pixelIndex < endIndex )
				{
					output[ pixelIndex++ ] = color;
				}
			}
			else
			{
				pixelIndex += runLength;
			}
		}
	}
	public static final void drawImageRegion( final Graphics graphics, final Image image, final int transform, final int x, final int y, final int anchor )
	{
		if( transform == Sprite.TRANS_NONE )
		{
			graphics.drawImage( image, x, y, anchor );
		}
		else
		{
			graphics.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor );
		}
	}
	/**
	 * With no transform the whole image is drawn shifted so source point (x,y) lands on the
	 * target, and the clip cuts out the module; for example source 32,16 and target 100,50 draw
	 * the image at 68,34.
	 */
	public static final void drawClippedRegion( final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int transform, final int targetX, final int targetY )
	{
		clipToScreen( graphics, targetX, targetY, width, height );
		if( transform == Sprite.TRANS_NONE )
		{
			graphics.drawImage( image, targetX - x, targetY - y, 0 );
		}
		else
		{
			graphics.drawRegion( image, x, y, width, height, transform, targetX, targetY, 0 );
		}
	}
	/**
	 * Identical to drawClippedRegion except that the clip uses the 29..209 band.
	 */
	public static final void drawPlayfieldRegion( final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int transform, final int targetX, final int targetY )
	{
		clipToPlayfield( graphics, targetX, targetY, width, height );
		if( transform == Sprite.TRANS_NONE )
		{
			graphics.drawImage( image, targetX - x, targetY - y, 0 );
		}
		else
		{
			graphics.drawRegion( image, x, y, width, height, transform, targetX, targetY, 0 );
		}
	}
	public static final Image createImage( final int[] rgba, final int width, final int height, final boolean processAlpha )
	{
		return Image.createRGBImage( rgba, width, height, processAlpha );
	}

	/**
	 * Bit i of flags selects whether animation i should be resident; flags 0b101 keeps animations
	 * 0 and 2 and releases all others. Any exception ends loading silently, which can leave a
	 * partial set loaded.
	 */
	public static final void loadAnimations( final int flags )
	{
		try
		{
			final DataInputStream input = new DataInputStream( "/animation.bin".getClass().getResourceAsStream( "/animation.bin" ) );
			final int animationCount = BattleCanvas.readPackedUnsigned( input );
			// The table has one more offset than animations, so each entry's byte size is the
			// difference of neighbouring offsets.
			final int[] offsets = new int[ animationCount + 1 ];

			for( int offsetIndex = 0; offsetIndex < offsets.length; offsetIndex++ )
			{
				offsets[ offsetIndex ] = BattleCanvas.readUShort( input );
			}

			// The array is created only on the first call, so later calls can load or release
			// individual entries while keeping those already present.
			if( animations == null )
			{
				animations = new Animation[ animationCount ];
			}

			for( int animationIndex = 0; animationIndex < animationCount; animationIndex++ )
			{
				// Skipped entries must still be consumed, because the stream is read strictly in
				// sequence.
				if( ( 1 << animationIndex & flags ) == 0 )
				{
					input.skip( offsets[ animationIndex + 1 ] - offsets[ animationIndex ] );
					if( animations[ animationIndex ] != null )
					{
						animations[ animationIndex ].release();
						animations[ animationIndex ] = null;
					}
				}
				else if( animations[ animationIndex ] == null )
				{
					final Animation newAnimation = new Animation();
					animations[ animationIndex ] = newAnimation;
					newAnimation.animationIndex = animationIndex;

					newAnimation.readAnimation( input );
					newAnimation.loadGraphics();

					// Animation 5 is also published as BattleCanvas.effects.
					if( newAnimation.animationIndex == 5 )
					{
						BattleCanvas.effects = newAnimation;
					}
				}
				else
				{
					input.skip( offsets[ animationIndex + 1 ] - offsets[ animationIndex ] );
				}
			}

			input.close();
			// This runs after every release has decremented its counts, so any image no animation
			// still uses is dropped.
			releaseUnusedImages();
		}
		catch( final Exception exception )
		{
			// 读取失败时忽略
		}
	}

	/**
	 * Flag bits select the encoding: 0x01 gives packed module ids, 0x02 gives packed signed
	 * offsets, 0x04 gives the 10-bit frame-id layout in sequences, and 0x10 adds two ints per
	 * frame.
	 */
	private void readAnimation( final DataInputStream input ) throws Exception
	{
		final int flags = BattleCanvas.readUByte( input );
		shortModuleIds = ( flags & 0x01 ) != 0;
		wideOffsets = ( flags & 0x02 ) != 0;
		extendedBits = ( flags & 0x04 ) != 0;
		hasFrameValues = ( flags & 0x10 ) != 0;

		final int frameCount = BattleCanvas.readPackedUnsigned( input );
		frames = new short[ frameCount ][];
		// Eight bytes per frame are reserved in frameBoxes and two ints in frameValues, whether or
		// not the data is present.
		frameBoxes = new byte[ frameCount * ( 4 + 4 ) ];
		frameValues = new int[ frameCount * 2 ];

		for( int frameIndex = 0; frameIndex < frameCount; frameIndex++ )
		{
			final int partCount = BattleCanvas.readUByte( input );
			frames[ frameIndex ] = new short[ partCount * 4 ];

			for( int partIndex = 0; partIndex < partCount; partIndex++ )
			{
				if( shortModuleIds )
				{
					// Each part is stored as four shorts: module id, flip flags, x offset, y
					// offset.
					frames[ frameIndex ][ partIndex * 4 + 0 ] = BattleCanvas.readPackedUnsigned( input );
				}
				else
				{
					frames[ frameIndex ][ partIndex * 4 + 0 ] = (short)BattleCanvas.readUByte( input );
				}

				frames[ frameIndex ][ partIndex * 4 + 1 ] = (short)BattleCanvas.readUByte( input );

				if( wideOffsets )
				{
					frames[ frameIndex ][ partIndex * 4 + 2 ] = BattleCanvas.readPackedSigned( input );
					frames[ frameIndex ][ partIndex * 4 + 3 ] = BattleCanvas.readPackedSigned( input );
				}
				else
				{
					frames[ frameIndex ][ partIndex * 4 + 2 ] = BattleCanvas.readByte( input );
					frames[ frameIndex ][ partIndex * 4 + 3 ] = BattleCanvas.readByte( input );
				}
			}

			// In the packed form the eight box values are read only to advance the stream, and
			// frameBoxes for that frame stays zero.
			if( wideOffsets )
			{
				for( int boxIndex = 0; boxIndex < 4 + 4; boxIndex++ )
				{
					BattleCanvas.readPackedSigned( input );
				}
			}
			else
			{
				input.read( frameBoxes, frameIndex * 8, 4 + 4 );
			}

			if( hasFrameValues )
			{
				frameValues[ frameIndex * 2 + 0 ] = BattleCanvas.readInt( input );
				frameValues[ frameIndex * 2 + 1 ] = BattleCanvas.readInt( input );
			}
		}

		// Sequences are lists of 16-bit codes, each packing a frame id and a duration that
		// getFrameId and getFrameDuration split.
		final int sequenceCount = BattleCanvas.readPackedUnsigned( input );
		frameCodes = new short[ sequenceCount ][];

		for( int sequenceIndex = 0; sequenceIndex < sequenceCount; sequenceIndex++ )
		{
			final int sequenceLength = BattleCanvas.readUByte( input );
			frameCodes[ sequenceIndex ] = new short[ sequenceLength ];

			for( int codeIndex = 0; codeIndex < sequenceLength; codeIndex++ )
			{
				frameCodes[ sequenceIndex ][ codeIndex ] = (short)BattleCanvas.readUShort( input );
			}
		}
	}

	/**
	 * Opens the graphics resource afresh for each animation and jumps to this animation's entry,
	 * using the offset table that follows the entry count.
	 */
	private void loadGraphics()
	{
		try
		{
			final DataInputStream input = new DataInputStream( "/gfxdata.bin".getClass().getResourceAsStream( "/gfxdata.bin" ) );
			final int gfxAnimationCount = BattleCanvas.readPackedUnsigned( input );
			final int[] offsets = new int[ gfxAnimationCount + 1 ];

			for( int offsetIndex = 0; offsetIndex < offsets.length; offsetIndex++ )
			{
				offsets[ offsetIndex ] = BattleCanvas.readUShort( input );
			}

			// 跳过前面几组
			input.skip( offsets[ animationIndex ] );

			// 读入模块定义
			mode = BattleCanvas.readUByte( input );
			// The byte after the mode is not used.
			input.skip( 1 );
			imageIndex = BattleCanvas.readUByte( input );
			// Only mode 0 entries carry a flags byte, whose bit 0 selects packed module x and y.
			if( mode == 0 )
			{
				wideCoords = ( BattleCanvas.readUByte( input ) & 0x01 ) != 0;
			}

			final int moduleCount = BattleCanvas.readPackedUnsigned( input );
			// Mode 0 modules hold x, y, width and height in the shared image; mode 1 modules hold
			// only width and height, since each has its own pixel data.
			if( mode == 0 )
			{
				moduleBounds = new short[ moduleCount * 4 ];
			}
			else
			{
				moduleBounds = new short[ moduleCount * 2 ];
			}

			for( int moduleIndex = 0; moduleIndex < moduleCount; moduleIndex++ )
			{
				if( mode == 0 )
				{
					if( wideCoords )
					{
						moduleBounds[ moduleIndex * 4 + 0 ] = BattleCanvas.readPackedUnsigned( input );
						moduleBounds[ moduleIndex * 4 + 1 ] = BattleCanvas.readPackedUnsigned( input );
					}
					else
					{
						moduleBounds[ moduleIndex * 4 + 0 ] = (short)BattleCanvas.readUByte( input );
						moduleBounds[ moduleIndex * 4 + 1 ] = (short)BattleCanvas.readUByte( input );
					}

					moduleBounds[ moduleIndex * 4 + 2 ] = (short)BattleCanvas.readUByte( input );
					moduleBounds[ moduleIndex * 4 + 3 ] = (short)BattleCanvas.readUByte( input );
				}
				else
				{
					moduleBounds[ moduleIndex * 2 + 0 ] = (short)BattleCanvas.readUByte( input );
					moduleBounds[ moduleIndex * 2 + 1 ] = (short)BattleCanvas.readUByte( input );
				}
			}

			// 跳过剩余的几组
			input.skip( offsets[ gfxAnimationCount ] - offsets[ animationIndex + 1 ] );

			// 读入图片路径表
			final int imageCount = BattleCanvas.readPackedUnsigned( input );
			// After skipping the remaining entries, the stream sits at the image path table, which
			// is again a count followed by count+1 offsets.
			final int[] imageOffsets = new int[ imageCount + 1 ];

			for( int imageOffsetIndex = 0; imageOffsetIndex < imageOffsets.length; imageOffsetIndex++ )
			{
				imageOffsets[ imageOffsetIndex ] = BattleCanvas.readUShort( input );
			}

			// The path string for this animation's image starts imageOffsets[imageIndex] bytes
			// after the table.
			input.skip( imageOffsets[ imageIndex ] );

			if( mode == 0 )
			{
				// Every mode-0 animation loads the image into the shared slot and adds one
				// reference, which release later removes.
				images[ imageIndex ] = Image.createImage( input.readUTF() );
				imageRefCounts[ imageIndex ]++;
				width = images[ imageIndex ].getWidth();
				height = images[ imageIndex ].getHeight();
			}
			else if( mode == 1 )
			{
				loadTiles( input.readUTF(), false );
			}

			input.close();
		}
		catch( final Exception exception )
		{
			// 读取失败时忽略
		}
	}

	/**
	 * Reads the tile resource that sits next to imagePath and builds the palette-compressed module
	 * data that the draw methods decode. moduleBounds must already be filled unless singleModule
	 * is true.
	 */
	public final void loadTiles( final String imagePath, final boolean singleModule ) throws Exception
	{
		// The last four characters of the path are replaced, so "/a.png" opens "/a.ezi".
		final String eziPath = imagePath.substring( 0, imagePath.length() - 4 ) + ".ezi";
		final DataInputStream input = new DataInputStream( eziPath.getClass().getResourceAsStream( eziPath ) );

		final int tileFlags = BattleCanvas.readInt( input );
		bitDepth = BattleCanvas.readUByte( input );
		// Keeps the low bitDepth bits of each byte; bitDepth 4 gives 0x0F.
		pixelMask = 0xFF >> 8 - bitDepth;
		final int tileDataLength = BattleCanvas.readInt( input );
		paletteCount = BattleCanvas.readUByte( input );// 调色板数
		colorsPerPalette = BattleCanvas.readUByte( input );// 每个调色板的颜色数
		paletteColors = new short[ paletteCount * colorsPerPalette ];
		for( int paletteIndex = 0; paletteIndex < paletteCount; paletteIndex++ )
		{
			for( int colorIndex = 0; colorIndex < colorsPerPalette; colorIndex++ )
			{
				short color = (short)BattleCanvas.readUShort( input );
				// A colour whose top four bits are zero is stored as 0, which decodeRle then
				// treats as transparent.
				if( ( color & 0xF000 ) == 0 )
				{
					color = 0;
				}
				paletteColors[ paletteIndex * colorsPerPalette + colorIndex ] = color;
			}
		}
		pixelData = new byte[ tileDataLength ];
		input.readFully( pixelData );

		final int count;
		if( singleModule )
		{
			count = 1;
		}
		else
		{
			// Each mode-1 module uses two entries of moduleBounds.
			count = moduleBounds.length / 2;
		}
		frameOffsets = new int[ count ];
		int byteOffset = 0;
		for( int moduleIndex = 0; moduleIndex < count; moduleIndex++ )
		{
			frameOffsets[ moduleIndex ] = byteOffset;

			// Module byte lengths follow the pixel data, one byte each, or two when tileFlags bit
			// 0x200000 is set. They are summed into start offsets, so lengths 10 and 7 give
			// offsets 0 and 10.
			if( ( tileFlags & 0x200000 ) == 0 )
			{
				byteOffset += BattleCanvas.readUByte( input );
			}
			else
			{
				byteOffset += BattleCanvas.readUShort( input );
			}
		}

		input.close();

		// 生成模块动画用的调色板
		palettes = new int[ paletteCount ][ colorsPerPalette ];
		for( int paletteIndex = 0; paletteIndex < paletteCount; paletteIndex++ )
		{
			for( int colorIndex = 0; colorIndex < colorsPerPalette; colorIndex++ )
			{
				palettes[ paletteIndex ][ colorIndex ] = BattleCanvas.toColor12( paletteColors[ paletteIndex * colorsPerPalette + colorIndex ] );
			}
		}
	}



	// 用缓存的方式存储模块动画里的图片
	static Image[][] cachedImages = new Image[ 3 ][];
	// 每个缓存槽里按顺序存放的key
	static short[][] cacheKeys = new short[ 3 ][];
	/**
	 * Total image entries per cache slot, summed by addCacheSlots over every animation sharing the
	 * slot.
	 */
	static int[] cacheCapacity = new int[ 3 ];
	/**
	 * Next ring position per slot to overwrite when a new image is decoded.
	 */
	static int[] cacheCursors = new int[ 3 ];
	/**
	 * Ring length per slot, meaning how many decoded images can stay live before the oldest is
	 * evicted.
	 */
	static int[] cacheLimits = new int[ 3 ];
	/**
	 * Stays -1 until addCacheSlots assigns a slot; mode-1 drawing indexes cache arrays with it.
	 */
	int cacheSlot = -1;
	// 模块动画解码用的图像缓冲
	public static int[] workBuffer;
	/**
	 * Cleared template copied over workBuffer before each decode, because transparent runs leave
	 * pixels unwritten.
	 */
	private static int[] blankBuffer = new int[ 6545 ];

	/**
	 * Call after every addCacheSlots call for the slot, since the image array is sized from the
	 * accumulated capacity. A negative limit makes the ring as long as the capacity. Keys start at
	 * -1 so the first pass of the cursor evicts nothing.
	 */
	public static final void initCache( final int slot, int limit )
	{
		if( limit < 0 )
		{
			limit = cacheCapacity[ slot ];
		}
		cacheLimits[ slot ] = limit;
		cacheKeys[ slot ] = new short[ limit ];
		// Images are indexed directly by key (module × paletteCount + palette), while cacheKeys
		// records only the order in which keys were filled.
		cachedImages[ slot ] = new Image[ cacheCapacity[ slot ] ];
		for( int index = 0; index < cacheKeys[ slot ].length; index++ )
		{
			cacheKeys[ slot ][ index ] = -1;
		}
	}

	/**
	 * Reserves one image per palette for a single module, or one per palette per frame count. The
	 * slot is remembered for later draws.
	 */
	public final void addCacheSlots( final int slot, final boolean singleModule )
	{
		if( singleModule )
		{
			cacheCapacity[ slot ] += palettes.length;
		}
		else
		{
			cacheCapacity[ slot ] +=  palettes.length * frames.length;
		}
		cacheSlot = slot;
	}

	// 释放本动画占用的资源
	public final void release()
	{
		// Only mode-0 animations hold an image reference to give back.
		if( mode == 0 )
		{
			imageRefCounts[ imageIndex ]--;
		}
		moduleBounds = null;
		frames = null;
		frameCodes = null;
		pixelData = null;
		frameOffsets = null;
		// Drops the slot's whole image array, including images other animations sharing the slot
		// placed there; the slot needs initCache again before any mode-1 draw uses it.
		if( cacheSlot >= 0 )
		{
			cachedImages[ cacheSlot ] = null;
		}
		System.gc();
	}
	/**
	 * Frees every shared image whose reference count is zero.
	 */
	private static void releaseUnusedImages()
	{
		for( int refIndex = 0; refIndex < images.length; refIndex++ )
		{
			if( imageRefCounts[ refIndex ] == 0 )
			{
				images[ refIndex ] = null;
			}
		}
	}

	// 画一帧
	public final void drawFrame( final Graphics graphics, final int x, final int y, final boolean flipX, final boolean flipY, final int frameIndex, final int palette, final boolean inPlayfield )
	{
		// A frame is a flat list of four-short parts, drawn in order, so later parts paint over
		// earlier ones.
		final short[] parts = frames[ frameIndex ];
		int sourceX = 0;
		int sourceY = 0;
		int width = 0;
		int height = 0;
		final int len = parts.length;
		// Width and height carry over between parts only if the mode matches neither 0 nor 1.
		for( int partIndex = 0; partIndex < len; partIndex += 4 )
		{
			final int moduleId = parts[ partIndex ] & indexMask;
			final int rotateFlags = parts[ partIndex + 1 ] & indexMask;//每一个部件的翻转标志
			int moduleX = x;
			int moduleY = y;
			if( mode == 0 )
			{
				sourceX = moduleBounds[ moduleId << 2 ] & valueMask;
				sourceY = moduleBounds[ ( moduleId << 2 ) + 1 ] & valueMask;
				width = moduleBounds[ ( moduleId << 2 ) + 2 ] & valueMask;
				height = moduleBounds[ ( moduleId << 2 ) + 3 ] & valueMask;
			}
			else if( mode == 1 )
			{
				width = moduleBounds[ moduleId << 1 ] & valueMask;
				height = moduleBounds[ ( moduleId << 1 ) + 1 ] & valueMask;
			}

			// Flipping the whole frame mirrors each part's offset about the anchor (x,y).
			if( flipX )
			{
				moduleX -= parts[ partIndex + 2 ];
			}
			else
			{
				moduleX += parts[ partIndex + 2 ];
			}
			if( flipY )
			{
				moduleY -= parts[ partIndex + 3 ];
			}
			else
			{
				moduleY += parts[ partIndex + 3 ];
			}

			// A part's own flag bits toggle the frame flip. When the effective flip is set, the
			// module is shifted by its size so it mirrors about its edge: x=100, offset 10, width
			// 20, flipX with flag 0 gives moduleX 70.
			boolean flipModuleX = flipX ^ ( rotateFlags & 0x01 ) != 0;
			boolean flipModuleY = flipY ^ ( rotateFlags & 0x02 ) != 0;
			if( flipModuleX )
			{
				moduleX -= width;
			}
			if( flipModuleY )
			{
				moduleY -= height;
			}

			// Parts wholly outside the active area are not drawn, and for mode 1 they are not
			// decoded.
			if( inPlayfield ? moduleX + width >= 0 && moduleX < 176 && moduleY + height >= 29 && moduleY < 209
					: moduleX + width >= 0 && moduleX < 176 && moduleY + height >= 0 && moduleY < 220 )
			{
				if( mode == 0 )
				{
					if( inPlayfield )
					{
						drawPlayfieldRegion( graphics, images[ imageIndex ], sourceX, sourceY, width, height, combineFlags( flipModuleX, flipModuleY ), moduleX, moduleY );
					}
					else
					{
						drawClippedRegion( graphics, images[ imageIndex ], sourceX, sourceY, width, height, combineFlags( flipModuleX, flipModuleY ), moduleX, moduleY );
					}
				}
				// 模块动画的绘制通过缓存的方式
				else if( mode == 1 )
				{
					// 如果这一个点尚未放入缓存
					if( cachedImages[ cacheSlot ][ moduleId * paletteCount + palette ] == null )
					{
						// 找一个当前的cursor位置
						final int cursor = cacheCursors[ cacheSlot ];
						// 如果cursor存储的不是-1
						short oldKey;
						// The ring cursor's previous key, if any, loses its image, so at most
						// cacheLimits images stay decoded. For example, with paletteCount 3,
						// module 4 and palette 1, the key is 13.
						if( ( oldKey = cacheKeys[ cacheSlot ][ cursor ] ) >= 0 )
						{
							cachedImages[ cacheSlot ][ oldKey ] = null;
						}
						// 将新的key值放入
						cacheKeys[ cacheSlot ][ cursor ] = (short)( moduleId * paletteCount + palette );
						// 游标后移
						cacheCursors[ cacheSlot ] = ( cacheCursors[ cacheSlot ] + 1 ) % cacheLimits[ cacheSlot ];

						// 借助工作缓冲区保存构图
						System.arraycopy( blankBuffer, 0, workBuffer, 0, blankBuffer.length );
						// The module's run-length data starts at its precomputed offset and is
						// expanded with the chosen palette.
						decodeRle( pixelData, frameOffsets[ moduleId ], width, height, bitDepth, pixelMask, palettes[ palette ], workBuffer );
						cachedImages[ cacheSlot ][ moduleId * paletteCount + palette ] = createImage( workBuffer, width, height, true );
					}

					if( inPlayfield )
					{
						clipToPlayfield( graphics, moduleX, moduleY, width, height );
					}
					else
					{
						clipToScreen( graphics, moduleX, moduleY, width, height );
					}
					graphics.drawRegion( cachedImages[ cacheSlot ][ moduleId * paletteCount + palette ], 0, 0, width, height, combineFlags( flipModuleX, flipModuleY ), moduleX, moduleY, Graphics.TOP | Graphics.LEFT );
				}
			}
		}
	}

	/** 截取图片的某一块再进行操作 */
	public final void drawCell( final Graphics graphics, final int module, final int palette, final int x, final int y, final boolean flipX, final boolean flipY, final boolean inPlayfield, final int moduleWidth, final int moduleHeight )
	{
		// Like the mode-1 branch of drawFrame, but the caller supplies the module's size instead
		// of moduleBounds.
		if( cachedImages[ cacheSlot ][ module * paletteCount + palette ] == null )
		{
			// 找一个当前的cursor位置
			final int cursor = cacheCursors[ cacheSlot ];
			// 查看这一块是否有图片存在
			short oldKey;
			if( ( oldKey = cacheKeys[ cacheSlot ][ cursor ] ) >= 0 )
			{
				cachedImages[ cacheSlot ][ oldKey ] = null;
			}
			// 将新的key值放入
			cacheKeys[ cacheSlot ][ cursor ] = (short)( module * paletteCount + palette );
			// 游标后移
			cacheCursors[ cacheSlot ] = ( cacheCursors[ cacheSlot ] + 1 ) % cacheLimits[ cacheSlot ];

			// 借助工作缓冲区保存构图
			System.arraycopy( blankBuffer, 0, workBuffer, 0, blankBuffer.length );
			decodeRle( pixelData, frameOffsets[ module ], moduleWidth, moduleHeight, bitDepth, pixelMask, palettes[ palette ], workBuffer );
			cachedImages[ cacheSlot ][ module * paletteCount + palette ] = createImage( workBuffer, moduleWidth, moduleHeight, true );
		}

		if( inPlayfield )
		{
			clipToPlayfield( graphics, x, y, moduleWidth, moduleHeight );
		}
		else
		{
			clipToScreen( graphics, x, y, moduleWidth, moduleHeight );
		}
		// drawRegion里指定了Graphics的Anchor点在图片的左上方
		graphics.drawRegion( cachedImages[ cacheSlot ][ module * paletteCount + palette ], 0, 0, moduleWidth, moduleHeight, combineFlags( flipX, flipY ), x, y, Graphics.TOP | Graphics.LEFT );
	}
	// 截取图片的某一块的部分区域再进行操作
	public final void drawCellPart( final Graphics graphics, final int module, final int palette, final int x, final int y, final boolean flipX, final boolean flipY, final boolean inPlayfield, final int moduleWidth, final int moduleHeight, final int sourceX, final int sourceY, final int width, final int height )
	{
		// Decodes and caches the full module, then draws only the sourceX/sourceY/width/height
		// sub-rectangle. Clipping still uses the full module rectangle at (x,y).
		if( cachedImages[ cacheSlot ][ module * paletteCount + palette ] == null )
		{
			// 找一个当前的cursor位置
			final int cursor = cacheCursors[ cacheSlot ];
			// 查看这一块是否有图片存在
			short oldKey;
			if( ( oldKey = cacheKeys[ cacheSlot ][ cursor ] ) >= 0 )
			{
				cachedImages[ cacheSlot ][ oldKey ] = null;
			}
			// 将新的key值放入
			cacheKeys[ cacheSlot ][ cursor ] = (short)( module * paletteCount + palette );
			// 游标后移
			cacheCursors[ cacheSlot ] = ( cacheCursors[ cacheSlot ] + 1 ) % cacheLimits[ cacheSlot ];

			// 借助工作缓冲区保存构图
			System.arraycopy( blankBuffer, 0, workBuffer, 0, blankBuffer.length );
			decodeRle( pixelData, frameOffsets[ module ], moduleWidth, moduleHeight, bitDepth, pixelMask, palettes[ palette ], workBuffer );
			cachedImages[ cacheSlot ][ module * paletteCount + palette ] = createImage( workBuffer, moduleWidth, moduleHeight, true );
		}

		if( inPlayfield )
		{
			clipToPlayfield( graphics, x, y, moduleWidth, moduleHeight );
		}
		else
		{
			clipToScreen( graphics, x, y, moduleWidth, moduleHeight );
		}
		graphics.drawRegion( cachedImages[ cacheSlot ][ module * paletteCount + palette ], sourceX, sourceY, width, height, combineFlags( flipX, flipY ), x, y, Graphics.TOP | Graphics.LEFT );
	}


	// 帧序列
	private short[][] frameCodes;
	/**
	 * Duration is the code's bits above the frame id: with extendedBits off, code 0x0305 gives 3,
	 * and with it on, 0x0C05 gives 3.
	 */
	public final int getFrameDuration( final int animation, final int frameNo )
	{
		return ( frameCodes[ animation ][ frameNo ] & 0xFFFF ) >> ( extendedBits ? 10 : 8 );
	}
	public final int getFrameId( final int animation, final int frameNo )
	{
		// The frame id is the low 8 bits, or the low 10 bits when extendedBits is set: 0x0305 and
		// 0x0C05 both give 5.
		return frameCodes[ animation ][ frameNo ] & ( extendedBits ? 0x03FF : 0xFF );
	}
	public final int getFrameCount( final int animation )
	{
		return frameCodes[ animation ].length;
	}

	// 每帧8字节的附加数据
	public byte[] frameBoxes;

	// 每帧两个附加偏移量
	public int[] frameValues;
}
