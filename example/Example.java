import com.ig.imageeditor.IgImageEditor;

// Opens the image named by the first argument, prints its properties
// and writes a copy resized to half its size to the file named by the second.
public class Example {

	public static void main(String[] args){
		IgImageEditor editor = new IgImageEditor();
		editor.open(args[0]);
		if(editor.isOpen()){
			System.out.println("Width: " + editor.getWidth());
			System.out.println("Height: " + editor.getHeight());
			System.out.println("Format: " + editor.getFormat());
			System.out.println("Color: " + editor.getColor());
			System.out.println("Horizontal resolution: " + editor.getHorizontalResolution());
			System.out.println("Vertical resolution: " + editor.getVerticalResolution());
			System.out.println("Size: " + editor.getSize() + " bytes");
			// Height comes before width, and integer division rounds odd sizes down, so a 101 by
			// 75 image becomes 50 by 37.
			editor.resize(editor.getHeight() / 2, editor.getWidth() / 2, args[1]);
			editor.close();
		}
		// An empty description means no error, so this also reports a failed open.
		if(!"".equals(editor.lastErrorDescription()))
			System.out.println("Error: " + editor.lastErrorDescription());
	}
}
