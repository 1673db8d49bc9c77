package com.ig.imageeditor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import org.devlib.schmidt.imageinfo.ImageInfo;

public class IgImageEditor {

	private File _file = null;
	private ImageInfo _parser = null;
	private BufferedImage _image = null;
	private InputStream _inputStream = null;
	private String _lastError = "";
	private long _quality = 85;
	private String _currentImageFormat;
    
	public void open(String path){
		try{
			_file = new File(path);
			_image = ImageIO.read(_file);
			// The stream stays open for the parser and is closed only by close().
			_inputStream = new FileInputStream(path);
			_parser = new ImageInfo();
			_parser.setInput(_inputStream);
			_parser.check();
			_currentImageFormat = getFormat().toLowerCase();
		} 
		catch(IOException e){
			_lastError = e.getMessage();
			_image = null;
			_file = null;
			_inputStream = null;
			_parser = null;
		}
	}
	
	public boolean isOpen(){
		// Only _file is checked, so this stays true after open even when _image is null.
		if(_file != null)
			return true;
		return false;
	}
	
	public void close(){
		try{if(_inputStream != null) _inputStream.close();} catch (IOException e) {}
			_file = null;
			_image = null;
			_inputStream = null;
			_parser = null;
	}
	
    public int getHeight(){
    	return _image.getHeight();
    }
    
    public int getWidth(){
    	return _image.getWidth();
    }
    
    public String getFormat(){
    	return _parser.getFormatName();
    }
    
    public String getColor(){
    	String pixelSize = Integer.toString(_image.getColorModel().getPixelSize());
    	String model = getColorDescription(_image.getType());
    	return pixelSize + " bpp (" + model + ")";
    }
    
    public BigDecimal getHorizontalResolution(){
    	return new BigDecimal(_parser.getPhysicalWidthDpi());
    }
    
    public BigDecimal getVerticalResolution(){
    	return new BigDecimal(_parser.getPhysicalHeightDpi());
    }
    
    public long getSize(){
    	return _file.length();
    }

    public long getQuality(){
    	return _quality;
    }
    
    public void setQuality(long value){
    	_quality = value;
    }
    
    public String lastErrorDescription(){
    	return _lastError;
    }
    
    public void resize(int height, int width, String outputFile){
    	try{
			// Parameters arrive as height, width, but the constructor takes width first.
			BufferedImage resizedImage = new BufferedImage(width, height, getImageType());
			Graphics2D g = resizedImage.createGraphics();
			g.drawImage(_image, 0, 0, width, height,  null);
			g.dispose();
			
			Save(resizedImage, outputFile);
		}
		catch(Exception e){
			// These methods never throw. Failures only set _lastError, which is not cleared when a
			// later call succeeds.
			_lastError = e.getMessage();
		}
    }
    
    public void crop(int x, int y, int height, int width, String outputFile){
    	try{
			// getSubimage takes width before height and fails if the rectangle leaves the image.
			BufferedImage croppedImage = _image.getSubimage(x, y, width, height);
			Save(croppedImage, outputFile);
		}
		catch(Exception e){
			_lastError = e.getMessage();
		}		
    }
    
    public void rotateFlip(int angle, boolean flipX, boolean flipY, String outputFile){
    	try{
    		BufferedImage rotateImage;
    		
    		// Quarter turns swap the output width and height.
    		if(angle == 0 || angle == 180)
    			rotateImage = new BufferedImage(getWidth(), getHeight(), getImageType());
    		else
    			rotateImage = new BufferedImage(getHeight(), getWidth(), getImageType()); 
    			
			Graphics2D g = rotateImage.createGraphics();
			AffineTransform at = null;
			if(angle == 0)
				at = AffineTransform.getTranslateInstance(0, 0);
			else if(angle == 90)
				at = AffineTransform.getTranslateInstance(getHeight(), 0);
			else if(angle == 180)
				at = AffineTransform.getTranslateInstance(getWidth(), getHeight());
			else if(angle == 270)
				at = AffineTransform.getTranslateInstance(0, getWidth());
			
			// Flips are added after the rotation, so they act on source coordinates first. flipX
			// maps x to width-x before the image is turned.
			at.rotate(Math.toRadians(angle), 0.0, 0.0);
			
			if(flipX == true){
				at.translate(getWidth(), 0);
				at.scale(-1.0, 1.0);
			}
			
			if(flipY == true){
				at.translate(0, getHeight());
				at.scale(1.0, -1.0);
			}
						
			g.drawImage(_image, at, null);
			g.dispose();
			
			Save(rotateImage, outputFile);
		}
		catch(Exception e){
			_lastError = e.getMessage();
		}		
    }
    
    public void roundedCorner(int radius, String backgroundHexColor, String outputFile) {
    	try{
			BufferedImage roundImage = new BufferedImage(getWidth(), getHeight(), getImageType());
			Graphics2D g = roundImage.createGraphics();
			
			Color color = GetColorFromHex(backgroundHexColor);
			
			int radiusQuadratic = radius * radius;
			int radiusDouble = radius * 2;
			int radiusOpposite = radius * 2 -1;
			int eqValueB = -2 * radius;
			int eqValueBnegative = eqValueB * -1;
			int eqValueBquadratic = eqValueB * eqValueB;
			int eqValueC;
			
			g.setColor(color);
			
			// Src replaces pixels, alpha included, so an empty hex color clears the corners to
			// transparent instead of blending over them.
			g.setComposite(AlphaComposite.Src);		
			g.drawImage(_image, 0, 0, getWidth(), getHeight(),  null);
			
			// This runs only to radius/2. The second line of each pair swaps x and y to fill the
			// rest of the corner, and a radius below 2 paints nothing.
			for(int x = 0; x < radius / 2; x++){
				eqValueC = x * x - radiusDouble * x +  radiusQuadratic;
				
				int y = (int)Math.round((eqValueBnegative + Math.sqrt(eqValueBquadratic - 4 * eqValueC)) / 2);
				
				
				
				// This mirrors the larger root to the last row outside the arc in column x. With
				// radius 10 at x=0, C=100 and the root is 10, so y=19-10=9. At x=4, C=36, the root
				// is (20+16)/2=18, and y=1.
				y = radiusOpposite - y;
				
				
				g.drawLine(x, 0, x, y); //Top left            
		        g.drawLine(0, x, y, x); //Top left
		        
		        g.drawLine(getWidth() - 1 - x, 0, getWidth() - 1 - x, y); //Top right
		        g.drawLine(getWidth() - 1, x, getWidth() - 1 - y, x); //Top right
		        
		        g.drawLine(getWidth() - 1 - x, getHeight() - 1 , getWidth() - 1 - x, getHeight() - 1 - y); //Bottom right
		        g.drawLine(getWidth() - 1, getHeight() - 1 - x, getWidth() - 1 - y, getHeight() - 1 - x); //Bottom right
		        
		        g.drawLine(x, getHeight() - 1, x, getHeight() - 1 - y); //Bottom left
		        g.drawLine(0, getHeight() - 1 - x, y, getHeight() - 1 - x); //Bottom left
		     
			}
			g.dispose();
			
			Save(roundImage, outputFile);
		}
		catch(Exception e){
			_lastError = e.getMessage();
		}		
    }
    
    public void format(String format, long quality, String outputFile) {
    	// format has no try block of its own; Save catches every exception and only records it in
    	// _lastError.
    	Save(_image, format.toLowerCase(), quality, outputFile);
    }

    public void merge(int height, int width, String backgroundHexColor, String images, String outputFile) {
    	
    	try{
			BufferedImage mergeImage = new BufferedImage(width, height, getImageType());
			Graphics2D g = mergeImage.createGraphics();
			
			Pattern pattern = Pattern.compile("<IgImageEditorMergeData xmlns=\"ImageEditor\"><path>([^<>]*)</path><x>([^<>]*)</x><y>([^<>]*)</y></IgImageEditorMergeData>");
	    	// Newlines and tabs are removed so indented input can match. The elements must still
	    	// appear in exactly this order, with nothing between the tags.
	    	Matcher m = pattern.matcher(images.replace("\n", "").replace("\t", ""));
	    	
	    	g.setColor(GetColorFromHex(backgroundHexColor));
	    	g.setComposite(AlphaComposite.Src);		

	    	g.fillRect ( 0, 0, width, height );
	    	
	    	int x, y;
	    	String path;
	    	
		    while (m.find()) {
		    	path = m.group(1);
	    		// A non-integer coordinate aborts the whole merge and nothing is saved. Images are
	    		// drawn in input order, so later ones cover earlier ones.
	    		x = Integer.parseInt(m.group(2));
	    		y = Integer.parseInt(m.group(3));

    			BufferedImage image = ImageIO.read(new File(path));
    			g.drawImage(image, x, y, image.getWidth(), image.getHeight(),  null);
	    	}
			
			g.dispose();	
			Save(mergeImage, outputFile);
		}
		catch(Exception e){
			_lastError = e.getMessage();
		}
    }
    
    
    
    //helpers
    
    private String getColorDescription(int type){
    	
    	String value = "";
    	switch (type) {
	        case BufferedImage.TYPE_CUSTOM:
	        	value = "Unknow";
	        	break;
	        case BufferedImage.TYPE_BYTE_BINARY:
	        	value = "Binary";
	        	break;
	        case BufferedImage.TYPE_BYTE_INDEXED:
	        	value = "Indexed";
	        	break;
	        case BufferedImage.TYPE_BYTE_GRAY:
	        case BufferedImage.TYPE_USHORT_GRAY:
	        	value = "GrayScale";
	        	break;
	        case BufferedImage.TYPE_INT_RGB:
	        case BufferedImage.TYPE_INT_BGR:
	        case BufferedImage.TYPE_3BYTE_BGR:
	        case BufferedImage.TYPE_USHORT_565_RGB:
	        case BufferedImage.TYPE_USHORT_555_RGB:
	        	value = "RGB";
	        	break;
	        case BufferedImage.TYPE_INT_ARGB:
	        case BufferedImage.TYPE_INT_ARGB_PRE:
	        case BufferedImage.TYPE_4BYTE_ABGR:
	        case BufferedImage.TYPE_4BYTE_ABGR_PRE:
        		value = "ARGB";
        		break;
	        default:
	        	break;
		}
    	return value;
    }
    
    /**
     * The BufferedImage constructor rejects TYPE_CUSTOM, so this falls back to ARGB or RGB
     * depending on whether the source has alpha.
     */
    private int getImageType(){
    	if(_image.getType() != BufferedImage.TYPE_CUSTOM)
    		return _image.getType();
    	return _image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
    }
    
    private Color GetColorFromHex(String hexColor)
	{
    	// Every '#' is stripped and only the first six digits are read, so "#FF8000" gives
    	// 255,128,0. An empty string gives transparent black, and fewer than six digits throws.
    	hexColor = hexColor.replace("#", "");
    	
    	Color color;
		if(hexColor.equals(""))
			color = new Color(0, 0, 0,0);
		else{
			int r = Integer.parseInt(hexColor.substring(0,2), 16);
			int g = Integer.parseInt(hexColor.substring(2,4), 16);
			int b = Integer.parseInt(hexColor.substring(4,6), 16);
			
			color = new Color(r,g,b, 255);
		}
			
		return color;
	}

    
    /**
     * This saves in the format detected by open, lowercased for the writer lookup.
     */
    private void Save(BufferedImage image, String outputFile){
    	Save(image, _currentImageFormat, _quality, outputFile);
    }
    
    private void Save(BufferedImage image, String codec, long quality, String outputFile){
    	
        try
        {
			Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(codec);
			if(!iter.hasNext())
				throw new IOException("No writer for format " + codec);
			ImageWriter writer = iter.next();
			ImageWriteParam iwp = writer.getDefaultWriteParam();
			
			if(codec.toLowerCase().equals("jpeg") || codec.toLowerCase().equals("jpg"))
			{
				iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// Quality is read as a percentage, so 85 becomes 0.85f. Only JPEG uses it, and
				// values outside 0 to 100 throw and are caught below.
				iwp.setCompressionQuality((float)quality / 100);
			}
			
        	File file = new File(outputFile);
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			FileImageOutputStream output = new FileImageOutputStream(raf);
			writer.setOutput(output);
			IIOImage outputImage = new IIOImage(image, null, null);
			writer.write(null, outputImage, iwp);
			// Opening with "rw" does not shorten an existing file, so this cuts off the old bytes
			// past the new end. Without it, writing over a larger file would leave stale trailing
			// data.
			raf.setLength(output.getStreamPosition());
			writer.dispose();
			output.close();
        }
        catch (Exception e)
        {
        	_lastError = e.getMessage();
        }
    }
}
