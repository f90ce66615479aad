package ZentaRa;

import ij.ImagePlus;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;

import loci.plugins.util.LibraryChecker;

/**
 * Shows the description of the image's original file info in an editable pane and writes the
 * edited text back when OK is pressed.
 */
public class EditOMEXML implements  PlugInFilter, ActionListener {
	private String arg;
	private ImagePlus imp;
	JEditorPane txtMeta;
	JFrame frmMain;

	public int setup(String arg, ImagePlus imp){
		
		this.arg=arg;
		this.imp=imp;
		return DOES_ALL|NO_CHANGES;
	}

	public void run(ImageProcessor ip){
		// check that we have proper Java
        	if (!LibraryChecker.checkJava()) return;
		// check that we have the required ImageJ version
		if (!LibraryChecker.checkImageJ()) return;


		prepareFrame();

	}

	/**
	 * Only the OK button writes back. Closing the window any other way disposes it and drops the
	 * edits.
	 */
	public void actionPerformed(ActionEvent e){
		if ("OK".equals(e.getActionCommand())){
			FileInfo metaInfo = imp.getOriginalFileInfo()==null?imp.getFileInfo():imp.getOriginalFileInfo();
			// The edited text replaces the description of the original FileInfo, or of the image's
			// own when it was made in memory, which is then set as the image's file info.
			metaInfo.description=txtMeta.getText();
			imp.setFileInfo(metaInfo);
			frmMain.dispose();
		}
	}

	private void prepareFrame(){
		String metaInfo= imp.getOriginalFileInfo()==null?"":imp.getOriginalFileInfo().description;
		
		
		txtMeta = new JEditorPane();
		txtMeta.setText(metaInfo);
	
		JButton OK= new JButton("OK");
		OK.setActionCommand("OK");
		OK.addActionListener(this);

		JPanel jpnMain = new JPanel();
		jpnMain.setLayout(new BoxLayout(jpnMain, BoxLayout.Y_AXIS));
		// This preferred size is what pack() uses to size the window.
		jpnMain.setPreferredSize(new Dimension(1000,600));
		jpnMain.add(txtMeta);
		jpnMain.add(OK);

		frmMain = new JFrame("Metadata of "+imp.getTitle());
		frmMain.setContentPane(jpnMain);
		frmMain.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frmMain.pack();
		frmMain.setVisible(true);


	}

}
