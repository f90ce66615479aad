package ZentaRa.SpectralUnmixing;

import ij.IJ;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Shows the crosstalk matrix of one structure at a time and saves all unmixer parameters to a
 * file.
 */
public class Panel_ShowParameters extends JPanel implements ActionListener {
	SpectralUnmixer Unmixer;
	String[] Dyes;
    JComboBox cboStructureSelector;
    JTable tblParameters;
    boolean Filling=false;
    
	Panel_ShowParameters(SpectralUnmixer MyUnmixer_i, String[] Dyes_i){
		Unmixer=MyUnmixer_i;
		redraw(Dyes_i);
	}
	
    @Override
    public void actionPerformed(ActionEvent actionEvent){
        //Action Listeners for all buttons etc. of GUI
         
        if ("cboStructureSelector".equals(actionEvent.getActionCommand())){
            // Selecting another structure reloads the table from the unmixer.
            FillNewParameters();
        }
        else if ("tblParameters".equals(actionEvent.getActionCommand())){
        	int int_curStructureIndex=cboStructureSelector.getSelectedIndex();
        	// The source is the table's change: row = excitation, column = detector.
        	TableModelEvent change=(TableModelEvent)actionEvent.getSource();
        	int int_row=change.getFirstRow(); 
        	int int_column=change.getColumn(); 
        	double dbl_Value=Double.parseDouble(tblParameters.getValueAt(int_row, int_column).toString()); 
        	Unmixer.setParameter(int_curStructureIndex, int_row, int_column, dbl_Value);
        	
        }
        else if ("butSave".equals(actionEvent.getActionCommand())){
            saveData();        	 
        }
    }
   
    /**
     * Builds the structure selector, the parameter table and the save button for the given dyes.
     */
    public void redraw(String[] Dyes_i){
    	Dyes=Dyes_i;
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
 		this.add(new JLabel("Crosstalk Parameters"));
 		
 		cboStructureSelector = new JComboBox(Dyes);
 		cboStructureSelector.setActionCommand("cboStructureSelector");
 		cboStructureSelector.addActionListener(this);
 		
 		this.add(cboStructureSelector);
 		
 		//start with an identity matrix
 		Object[][] paraValues = new Object[Dyes.length][Dyes.length];
        // The table starts as an identity matrix: row = excitation, column = detector, one of each
        // per dye. For 2 dyes this is [[1,0],[0,1]].
        for(int int_iter_Exc=0;int_iter_Exc<Dyes.length;int_iter_Exc++){
    	        	for(int int_iter_Det=0; int_iter_Det<Dyes.length; int_iter_Det++){
    	        	if(int_iter_Exc!=int_iter_Det){
    	        		paraValues[int_iter_Exc][int_iter_Det]=0.0;
    	        	}
    	        	else{
    	        		paraValues[int_iter_Exc][int_iter_Det]=1.0;
    	        	}
    	       	}//end for iterate detectors
       	}//end for iterate excitations   
		//the column names are the names of all the dyes
		String[] ColNames=new String[Dyes.length];
		// One column per detector channel, named after its dye.
		for(int int_iter=0;int_iter<Dyes.length;int_iter++){
			ColNames[int_iter]="Det Channel "+Dyes[int_iter];
		}//end for iterate Dyes.length
		

		tblParameters=new JTable(paraValues,ColNames);
		// An edited cell raises the "tblParameters" command; filling the table from the unmixer
		// does not.
		tblParameters.getModel().addTableModelListener(new TableModelListener(){
			public void tableChanged(TableModelEvent e){
				if (!Filling) actionPerformed(new ActionEvent(e, ActionEvent.ACTION_PERFORMED, "tblParameters"));
			}
		});
		JScrollPane scrollPane = new JScrollPane(tblParameters);
		tblParameters.setFillsViewportHeight(true);
		this.add(scrollPane);	        	

		this.add(Box.createRigidArea(new Dimension(0, 25)));
		
		JButton SaveButton=new JButton("Save Parameters");
    	SaveButton.setActionCommand("butSave");
    	SaveButton.addActionListener(this);
    	this.add(SaveButton);

    }//end redraw



    /**
     * Copies the selected structure's values into the table. Rows are excitations and columns are
     * detectors, the same order as getParameter.
     */
    private void FillNewParameters(){
    	int curStructureIndex=cboStructureSelector.getSelectedIndex();
    	Filling=true;
		for(int int_iter_Exc=0;int_iter_Exc<Dyes.length;int_iter_Exc++){
	        	for(int int_iter_Det=0; int_iter_Det<Dyes.length; int_iter_Det++){
	        		tblParameters.setValueAt(Unmixer.getParameter(curStructureIndex, int_iter_Exc, int_iter_Det), int_iter_Exc, int_iter_Det);
	       		}//end for iterate detectors
		}//end for iterate excitations   
		Filling=false;
    }//end Fill new Parameters
    
    /**
     * Writes Unmixer.getData() as a single Java-serialized object. Panel_LoadCalImps reads it back
     * as double[][][] and rejects any other class.
     */
    private void saveData(){
        JFileChooser FileChoose = new JFileChooser();
        FileChoose.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileChoose.setMultiSelectionEnabled(false);
        if (FileChoose.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION) return;
                  
        File workingFile= FileChoose.getSelectedFile();
                    
        // Open the object output stream
        ObjectOutputStream OOS = null;
        try{
            OOS = new ObjectOutputStream(new FileOutputStream(workingFile));  
        	// Writes the parameter array to the object output stream
        	OOS.writeObject(Unmixer.getData());
        	//...and flushes the buffer
            OOS.flush();
        }  
        catch(FileNotFoundException e){
        	IJ.showMessage("File not found!\n"+e.getMessage());
        }//end catch
        catch(IOException e){
        	IJ.showMessage("IO Error!\n"+e.getMessage());
        }//end catch
        finally{
    		try {
                // Closed in finally so the file handle is released even when writing fails.
                if(OOS!=null){OOS.close();}
            }//end try
            catch (IOException e) {
                        IJ.showMessage("IO error closing file!\n"+e.getMessage());
            }//end catch
    	}//end finally
    	


    }//end saveData
}//end class
