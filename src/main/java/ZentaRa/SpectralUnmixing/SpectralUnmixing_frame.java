/*
 * Builds the plugin window with a vertical BoxLayout panel, framed by an 11-pixel empty border,
 * holding a single Panel_Startup as its content pane.
 */
package ZentaRa.SpectralUnmixing;

import ij.ImagePlus;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

 /** 
 * GUI for Spectral Unmixing
 */
 
public class SpectralUnmixing_frame extends JFrame
{
public boolean canceled = false;
	
	private String arg;
	private ImagePlus imp;
	
	SpectralUnmixing_frame(String WindowTitle)
	{
		super(WindowTitle);
	 
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		contentPane.setBorder(BorderFactory.createEmptyBorder(11,11,11,11));
		
	//Import Components
		contentPane.add(new Panel_Startup());
		
		this.setContentPane(contentPane);
	}
	
	
	
}
