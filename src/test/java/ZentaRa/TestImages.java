package ZentaRa;

import static org.junit.Assert.fail;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.io.FileInfo;
import ij.io.TiffEncoder;
import ij.process.FloatProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Builds the images the tests run on, with their OME-XML, and answers the plug-ins' dialogs.
 */
public class TestImages {
	public interface Pixels {
		double value(int c, int z, int t, int x, int y);
	}

	/**
	 * OME-XML of one XYCZT image whose channel c has names[c], dyes[c], its own filter set and
	 * the XMLAnnotation value annotations[c]; plane 0 was exposed for 10 ms.
	 */
	public static String omeXML(int width, int height, int sizeZ, int sizeT, String[] names, String[] dyes, String[] annotations) {
		String sets="", filters="", channels="", annots="";
		for (int c=0; c<names.length; c++) {
			sets+="<FilterSet ID=\"FilterSet:"+c+"\"><EmissionFilterRef ID=\"Filter:"+c+"\"/></FilterSet>";
			filters+="<Filter ID=\"Filter:"+c+"\"><TransmittanceRange CutIn=\""+(500+50*c)+"\" CutOut=\""+(540+50*c)+"\"/></Filter>";
			channels+="<Channel ID=\"Channel:0:"+c+"\" Name=\""+names[c]+"\" Fluor=\""+dyes[c]+"\" EmissionWavelength=\""+(520+50*c)+"\" ExcitationWavelength=\""+(490+50*c)+"\"><FilterSetRef ID=\"FilterSet:"+c+"\"/></Channel>";
			annots+="<XMLAnnotation ID=\"Annotation:"+c+"\"><Value>"+annotations[c]+"</Value></XMLAnnotation>";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\">"
			+"<Instrument ID=\"Instrument:0\">"+sets+filters+"</Instrument><Image ID=\"Image:0\"><Pixels ID=\"Pixels:0\" DimensionOrder=\"XYCZT\" Type=\"float\""
			+" SizeX=\""+width+"\" SizeY=\""+height+"\" SizeZ=\""+sizeZ+"\" SizeC=\""+names.length+"\" SizeT=\""+sizeT+"\">"+channels
			+"<Plane TheZ=\"0\" TheC=\"0\" TheT=\"0\" ExposureTime=\"10\" ExposureTimeUnit=\"ms\"/></Pixels></Image><StructuredAnnotations>"+annots+"</StructuredAnnotations></OME>";
	}

	/** A 32-bit hyperstack in XYCZT order whose original file info holds xml as description. */
	public static ImagePlus image(String title, int width, int height, int sizeC, int sizeZ, int sizeT, String xml, Pixels pixels) {
		ImageStack stack=new ImageStack(width, height);
		for (int t=0; t<sizeT; t++)
			for (int z=0; z<sizeZ; z++)
				for (int c=0; c<sizeC; c++) {
					FloatProcessor fp=new FloatProcessor(width, height);
					for (int y=0; y<height; y++)
						for (int x=0; x<width; x++)
							fp.setf(x, y, (float) pixels.value(c, z, t, x, y));
					stack.addSlice("c"+c+"z"+z+"t"+t, fp);
				}
		ImagePlus imp=new ImagePlus(title, stack);
		imp.setDimensions(sizeC, sizeZ, sizeT);
		FileInfo fi=imp.getFileInfo();
		fi.description=xml;
		imp.setFileInfo(fi);
		return imp;
	}

	/** Writes imp as a TIFF whose image description is its OME-XML, as an OME-TIFF holds it. */
	public static File writeOMETiff(ImagePlus imp, File file) throws IOException {
		FileInfo fi=imp.getFileInfo();
		fi.description=imp.getOriginalFileInfo().description;
		OutputStream out=new FileOutputStream(file);
		new TiffEncoder(fi).write(out);
		out.close();
		return file;
	}

	/** Gives the dialogs that the current thread opens next these macro options. */
	public static void macro(String options) {
		if (!Thread.currentThread().getName().startsWith("Run$_"))
			Thread.currentThread().setName("Run$_"+Thread.currentThread().getName());
		Macro.setOptions(Thread.currentThread(), options);
	}

	/** Runs action and returns what it printed; with no ImageJ window, messages go there. */
	public static String output(Runnable action) {
		PrintStream old=System.out;
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	/**
	 * Runs action on its own thread and approves the file chooser it opens with files, on the event
	 * thread; with no files it closes the first dialog that opens, as a user cancels it. Fails with
	 * what the action threw.
	 */
	public static void choosing(Runnable action, final File... files) throws Exception {
		final Throwable[] thrown={null};
		Thread thread=new Thread(action);
		thread.setUncaughtExceptionHandler((t, e) -> thrown[0]=e);
		thread.start();
		final boolean[] approved={false};
		for (int i=0; i<200 && thread.isAlive() && !approved[0]; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					JFileChooser chooser=w.isShowing() && w instanceof JDialog?find(w):null;
					if (w.isShowing() && w instanceof JDialog && files.length==0 && !approved[0]) {
						w.dispose();
						approved[0]=true;
					} else if (chooser!=null && !approved[0]) {
						if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
						else chooser.setSelectedFile(files[0]);
						chooser.approveSelection();
						approved[0]=true;
					}
				}
			});
		}
		if (!approved[0]) fail("no file chooser was opened");
		thread.join(60000);
		if (thrown[0]!=null) throw new AssertionError(thrown[0]);
	}

	private static JFileChooser find(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof JFileChooser) return (JFileChooser) c;
			JFileChooser inner=c instanceof Container?find((Container) c):null;
			if (inner!=null) return inner;
		}
		return null;
	}

	public static ImagePlus imageTitled(String title) {
		int[] ids=WindowManager.getIDList();
		for (int i=0; ids!=null && i<ids.length; i++)
			if (title.equals(WindowManager.getImage(ids[i]).getTitle())) return WindowManager.getImage(ids[i]);
		return null;
	}

	public static void closeAll() {
		int[] ids=WindowManager.getIDList();
		for (int i=0; ids!=null && i<ids.length; i++) {
			ImagePlus imp=WindowManager.getImage(ids[i]);
			imp.changes=false;
			imp.close();
		}
	}
}
