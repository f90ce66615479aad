/*
 * Lets the user fill a SpectralUnmixer's crosstalk parameters, indexed by structure, excitation
 * and detector, in one of three ways chosen with a radio group. The ways are per-cell image
 * selection from the open ImageJ windows, a directory of calibration files read through
 * Bio-Formats, or a serialized double[][][] file. redraw rebuilds the whole panel for the current
 * LoadMode, and actionPerformed either switches the mode and redraws or runs the chosen loader.
 * Titles and window IDs are kept index-aligned so a combo position picks a window, and the dye
 * count sets both the combo grid size and the unmixer size.
 */
package ZentaRa.SpectralUnmixing;

import ZentaRa.misc.HGRadioButtonGroup;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import loci.plugins.BF;

public class Panel_LoadCalImps extends JPanel implements ActionListener {
    /**
     * Shared with the caller; every calibration path writes into it, and newDyes resizes it, so it
     * must be assigned before newDyes runs.
     */
    SpectralUnmixer MyUnmixer;	
    //these are copies of the same objects of main plugin!
    String[] Dyes;
    String[] ImpTitles;
    /**
     * ImageJ window IDs, index-aligned with ImpTitles: position k of an image combo maps to
     * wList[k].
     */
    int[] wList;
    /**
     * Starts at LOAD_ALLATONCE, so the first redraw shows the per-structure, per-excitation combo
     * grid.
     */
    int LoadMode=1;
    int LoadStructureIndex=0;
    private static final int LOAD_STRUCTUREWISE=0;
    private static final int LOAD_ALLATONCE=1;
    private static final int LOAD_AUTO=2;
    private static final int LOAD_FROMFILE=3;
    HGRadioButtonGroup rbShowMode;

    
	//these are GUI objects
    JComboBox[][] cboSelImps;
    JCheckBox cbxDoFit;
    JButton butCalibrate;
    JButton butAutoLoad;

    JComboBox cboSelStructure;
    
    
    /**
     * MyUnmixer is assigned first because newDyes resizes it, and redraw needs both titles and
     * dyes, so it runs last.
     */
    Panel_LoadCalImps(String[] ImpTitles_i, int[] wList_i, String[] Dyes_i, SpectralUnmixer MyUnmixer_i){
    	//make local copies
        MyUnmixer=MyUnmixer_i;        
        reloadTitles(ImpTitles_i,wList_i);
        newDyes(Dyes_i);
 
        //Draw GUI
        redraw();
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent){
        //Action Listeners for all buttons etc. of GUI
         
        if ("butCalibrate".equals(actionEvent.getActionCommand())){
                doCalibrate();
        	}
        else if ("butAutoLoad".equals(actionEvent.getActionCommand())){
            doAutoLoad();
    	}
        else if ("Load structure-wise".equals(actionEvent.getActionCommand())){
        	LoadMode = LOAD_STRUCTUREWISE;      
        	redraw();
        	}             
        else if ("Load all @ once".equals(actionEvent.getActionCommand())){
        	LoadMode = LOAD_ALLATONCE;
        	redraw();
        }        
        else if ("Autoload".equals(actionEvent.getActionCommand())){
        	LoadMode = LOAD_AUTO; 
        	redraw();
        }        
        else if ("From File".equals(actionEvent.getActionCommand())){
        	// The mode is switched and the panel redrawn before the dialog, so a cancelled dialog
        	// still leaves the panel in from-file mode.
        	LoadMode = LOAD_FROMFILE;
        	redraw();
            JFileChooser FileChoose = new JFileChooser();
            FileChoose.setFileSelectionMode(JFileChooser.FILES_ONLY);
            FileChoose.setMultiSelectionEnabled(false);
            if (FileChoose.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION) return;
                      
            File workingFile= FileChoose.getSelectedFile();
                        
            // Open the object input stream
            ObjectInputStream OIS = null;
            double [][][] data=null;
            
            try{
                // Only double arrays of one, two or three dimensions may be deserialized; any
                // other class in the stream stops the read with InvalidClassException, an
                // IOException, so it lands in the IO Error branch below.
                OIS = new ObjectInputStream(new FileInputStream(workingFile)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!"[[[D".equals(name) && !"[[D".equals(name) && !"[D".equals(name)) {
                            throw new InvalidClassException(name, "unexpected class in parameter file");
                        }
                        return super.resolveClass(desc);
                    }
                };  
                // Read the parameter array from disk
                data= (double[][][]) OIS.readObject();            
            }  
            catch(FileNotFoundException e){
            	// Caught ahead of IOException, its superclass, so a missing file gets its own
            	// message.
            	IJ.showMessage("File not found!\n"+e.getMessage());
            }//end catch
            catch(IOException e){
            	IJ.showMessage("IO Error!\n"+e.getMessage());
            }//end catch
            catch (ClassNotFoundException e) {
            	IJ.showMessage("class not found:\n"+e.getMessage());
            }//end catch
            finally{
        		try {
                    // Closing runs whether or not the read worked; after any failure data is still
                    // null.
                    if(OIS!=null){OIS.close();}
                }//end try
                catch (IOException e) {
                            IJ.showMessage("IO error closing file!\n"+e.getMessage());
                }//end catch, 	
        	}//end finally

        	// Any failed or cancelled read leaves the unmixer unchanged.
        	if(data==null) return;
        	
        	// Bounds come from data[0] and data[0][0], so the array is read as a block of
        	// structure by excitation by detector; a 2x2x2 array sets 8 parameters, and an empty
        	// outer array sets none.
        	for(int int_iterate_curStr=0;int_iterate_curStr<data.length;int_iterate_curStr++){
                for(int int_iterate_curExc=0;int_iterate_curExc<data[0].length;int_iterate_curExc++){
                	for(int det=0;det<data[0][0].length;det++) {
                		MyUnmixer.setParameter(int_iterate_curStr,int_iterate_curExc,det,data[int_iterate_curStr][int_iterate_curExc][det]);
                	}//end for detectors	
                }//end for iterating excitation	
			}//end for iterating structure	
        }
    }
        
//THESE ARE THE PUBLIC FUNCTIONS
    public void reloadTitles(String[] ImpTitles_i, int[] wList_i){
        // Both arrays are kept by reference and must stay the same length, since doCalibrate looks
        // up wList with a combo index.
        ImpTitles=ImpTitles_i;
        wList=wList_i;
    }//end reloadTitles
	
    public void newDyes(String[] Dyes_i){
    	Dyes=Dyes_i;
    	// The unmixer is resized to the new dye count here, but the panel is not redrawn; redraw
    	// must be called for the combo grid to match.
    	MyUnmixer.resize(Dyes.length);
    }//end newDyes

    
    public void redraw(){
    	// Everything, the radio group included, is rebuilt, so earlier combo selections are lost
    	// on each redraw.
    	this.removeAll();
    	
        String[] showmodes= new String[3];
        // Labels sit at mode minus one, so LOAD_ALLATONCE is slot 0 and LOAD_FROMFILE slot 2, and
        // the group preselects slot LoadMode-1.
        showmodes[LOAD_ALLATONCE-1]="Load all @ once";
        showmodes[LOAD_AUTO-1]="Autoload";
        showmodes[LOAD_FROMFILE-1]="From File";
                
        rbShowMode = new HGRadioButtonGroup(this, showmodes, LoadMode-1, BoxLayout.X_AXIS);
        add(rbShowMode);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(Box.createRigidArea(new Dimension(0,25)));
        
        if(LoadMode==LOAD_STRUCTUREWISE){
            cboSelStructure = new JComboBox(ImpTitles);
            cboSelStructure.setActionCommand("cboSelStructure");
        	}
        else if(LoadMode==LOAD_ALLATONCE){
            JLabel[][] lblCrosstalkForExcitation= new JLabel[Dyes.length][Dyes.length];
            JLabel[] lblStructureContent= new JLabel[Dyes.length];
            JPanel[] pnlCurStructure= new JPanel[Dyes.length];
        	cboSelImps=new JComboBox [Dyes.length][Dyes.length];
            // Each combo lists the open images plus a trailing *none* at index ImpTitles.length,
            // which is preselected; with 3 open images and 2 dyes this gives 4 combos of 4 entries
            // each, all starting at index 3.
            String[] ImpTitles_plus=new String[ImpTitles.length+1];
            for(int int_iter=0;int_iter<ImpTitles.length;int_iter++){
	        		ImpTitles_plus[int_iter]=ImpTitles[int_iter];
	        }
            ImpTitles_plus[ImpTitles.length]="*none*";
                        
        	for(int int_iterate_curStr=0;int_iterate_curStr<Dyes.length;int_iterate_curStr++){
        		pnlCurStructure[int_iterate_curStr]=new JPanel();
        		pnlCurStructure[int_iterate_curStr].setLayout(new BoxLayout(pnlCurStructure[int_iterate_curStr], BoxLayout.Y_AXIS));
        		lblStructureContent[int_iterate_curStr]=new JLabel("Structure contains "+Dyes[int_iterate_curStr]);
        		pnlCurStructure[int_iterate_curStr].add(lblStructureContent[int_iterate_curStr]);
		
                for(int int_iterate_curExc=0;int_iterate_curExc<Dyes.length;int_iterate_curExc++){
            		JPanel pnlCurExc = new JPanel();
            		pnlCurExc.setLayout(new BoxLayout(pnlCurExc,BoxLayout.X_AXIS));
                	lblCrosstalkForExcitation[int_iterate_curStr][int_iterate_curExc]= new JLabel("Crosstalk with Exc for "+Dyes[int_iterate_curExc]);
                	pnlCurExc.add(lblCrosstalkForExcitation[int_iterate_curStr][int_iterate_curExc]);
                	cboSelImps[int_iterate_curStr][int_iterate_curExc]=new JComboBox(ImpTitles_plus);
                	cboSelImps[int_iterate_curStr][int_iterate_curExc].setSelectedIndex(ImpTitles.length);
                	pnlCurExc.add(cboSelImps[int_iterate_curStr][int_iterate_curExc]);
                	pnlCurStructure[int_iterate_curStr].add(pnlCurExc);
	        	}//end for iterate current Excitation
                this.add(pnlCurStructure[int_iterate_curStr]);
        	}//end for curStructure
        	// Created only in this mode, as is the calibrate button whose handler reads this box.
        	cbxDoFit=new JCheckBox("Use a Gaussian Fit");
        	this.add(cbxDoFit);

            butCalibrate = new JButton("Calibrate Using Imps");
            butCalibrate.setActionCommand("butCalibrate");
            butCalibrate.addActionListener(this);        	                	
        	this.add(butCalibrate);
        	
        }
        else if(LoadMode==LOAD_AUTO){
        	butAutoLoad=new JButton("Load Calibration Images and calibrate");
            butAutoLoad.setActionCommand("butAutoLoad");
            butAutoLoad.addActionListener(this);        	                	
        	this.add(butAutoLoad);
        }       
        else if(LoadMode==LOAD_FROMFILE){
        }
        this.add(Box.createRigidArea(new Dimension(0,25)));
        this.revalidate();       	    	
    }//end redraw

    /**
     * Reads from the shared unmixer, so it reflects whichever loader wrote last.
     */
    public double getParameter(int StructureIndex, int ExcitationIndex, int DetectorIndex) throws IndexOutOfBoundsException{
    	return MyUnmixer.getParameter(StructureIndex, ExcitationIndex, DetectorIndex);
    }//end getParameter  
    
//Private Functions	

    
    private void doCalibrate(){
		// This box exists only after an all-at-once redraw, the only mode that shows the calibrate
		// button.
		boolean use_gaussian_fit = cbxDoFit.isSelected();

		//foreach structure
        for(int i=0; i<Dyes.length; i++){        	
			//foreach excitation
            for(int j=0; j<Dyes.length; j++){
            	//skip entries set to "*none*"
            	if((cboSelImps[i][j].getSelectedIndex()< ImpTitles.length)){
            		// A selection below ImpTitles.length is a real image, and its combo index
            		// picks the window ID from the parallel wList.
            		ImagePlus imp = WindowManager.getImage(wList[cboSelImps[i][j].getSelectedIndex()]);
            		String values = "";
            		int int_i = 0;
            		int int_j = 0;
            		try{
            			// The calculator gets the grid cell's structure and excitation, but the
            			// unmixer is filled at the indices it reports back rather than at i and j
            			// directly.
            			ImpMeanCalculator impCalc=new ImpMeanCalculator(imp, Dyes, use_gaussian_fit, i, j);
                		int_i = impCalc.getStructureIndex();
                		int_j = impCalc.getExcitationIndex();
                		MyUnmixer.setStructureExcitationParameters(impCalc.getStructureIndex(),impCalc.getExcitationIndex(),impCalc.getValues());
                	}catch(ExcitationException e){
                		IJ.showMessage("There is something wrong with the excitations: \n"+e.getMessage());
                	}catch(DyeNotFoundException e){
                		IJ.showMessage("Did not find all of the dyes that need to be present. \n"+e.getMessage());
                	}catch(StructureNotFoundException e){
                		IJ.showMessage("Did not find the right structure. \n"+e.getMessage());
                	}catch(IndexOutOfBoundsException e) {
                		// int_i and int_j stay 0 unless the calculator's indices were read, which
                		// shows how far the step got before failing.
                		String Trigger = "Index is out of bounds setting the Structure("+Dyes[i]+")Excitation("+Dyes[j]+") Parameters for "+ImpTitles[cboSelImps[i][j].getSelectedIndex()];
                		IJ.showMessage(Trigger+"\nException Message: "+e.getMessage());
                		IJ.showMessage("\nImpMeanStructureIndex: "+int_i+"\nImpMeanExcitationIndex: "+int_j+"\nValues: "+values);
                	}
            	}
        	}    		
		}  
    }//end doCalibrate
    

    /**
     * Asks for a directory, opens every file below it, including files in subfolders, and
     * calibrates with its means at the structure and excitation its metadata tells. A file that
     * fails is reported, and the loop goes on with the next one.
     */
    private void doAutoLoad(){
	    JFileChooser FileChoose = new JFileChooser();
	    FileChoose.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    FileChoose.setMultiSelectionEnabled(false);
	    if (FileChoose.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION) return;
	    	    
	    //now we have the directory the files have been opened from. 
	    //collect all files in the directory and its subfolders
	    File[] CalFiles=(File[]) getAllSubFolderFiles(FileChoose.getSelectedFile()).toArray(new File[0]);

	    for(int i=0;i<CalFiles.length;i++){
	    	try{
	    		// Only the first image of each opened file is used, without the Gaussian fit, and
	    		// no structure or excitation is passed in; the stored indices come from the
	    		// calculator.
	    		ImpMeanCalculator impCalc=new ImpMeanCalculator(BF.openImagePlus(CalFiles[i].getPath())[0], Dyes, false);
	    		MyUnmixer.setStructureExcitationParameters(impCalc.getStructureIndex(),impCalc.getExcitationIndex(),impCalc.getValues());
	    	}catch(Exception e){
	    		IJ.showMessage("Could not calibrate with "+CalFiles[i].getPath()+": \n"+e.getMessage());
	    	}
	    }
    	    	
    }//end doAutoLoad
    
    /**
     * Depth-first walk. Anything that is not a file is descended into as a directory, and one
     * that can't be listed adds nothing. Order follows listFiles, which is unspecified.
     */
    private ArrayList getAllSubFolderFiles(File dir){
        File[] FileList;
        FileList=dir.listFiles();
        ArrayList FL=new ArrayList();
        // The null check covers listFiles giving null for a path that is not a listable directory.
        for(int int_iter=0;FileList!=null && int_iter<FileList.length;int_iter++){
        	if(FileList[int_iter].isFile()){
	        	FL.add(FileList[int_iter]);
	        }
	        else{
	        	FL.addAll(getAllSubFolderFiles(FileList[int_iter]));
	        }//if isfile 
        }//end for iterating all files
        return FL;
    }//end getAllSubFolderFiles
    
    
}//end class Panel_LoadCalImps
