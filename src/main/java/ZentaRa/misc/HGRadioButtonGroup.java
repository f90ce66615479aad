/*
 * Builds a panel of mutually exclusive radio buttons laid out along the given BoxLayout axis. Each
 * button sends its events to the listener passed in, and one button starts selected.
 */
package ZentaRa.misc;

import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HGRadioButtonGroup extends JPanel
{
    //Class variables
    ActionListener Parent;
    
    //Components
    JRadioButton rb[];
    ButtonGroup rbGroup;
    
    public HGRadioButtonGroup(ActionListener inParent, String[] InRbLabel,int initialRb, int Orientation)
    {
        // An initial choice past the end of the labels falls back to the first button.
        if (initialRb>=InRbLabel.length) initialRb=0;
        
        Parent=inParent;
        
        //Construct radio buttons
        setLayout(new BoxLayout(this,Orientation));
        
        rbGroup=new ButtonGroup();
        
        rb=new JRadioButton[InRbLabel.length];
        for (int i=0; i<InRbLabel.length; i++)
        {
            rb[i]=new JRadioButton(InRbLabel[i]);
            // The label also serves as the action command, so the shared listener can tell the
            // buttons apart.
            rb[i].setActionCommand(InRbLabel[i]);
            rb[i].addActionListener(Parent);
            rbGroup.add(rb[i]);
            this.add(rb[i]);
        }
        rb[initialRb].setSelected(true);
    }           
}
