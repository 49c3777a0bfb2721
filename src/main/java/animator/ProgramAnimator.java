/*
 * Animates a compiled program step by step. It drives an Emachine and shows the program's source
 * with the current region highlighted, plus its variables, its I/O and a running cost, all in one
 * frame. A load goes through loadFile, which builds the Emachine and a new source panel and then
 * calls initAnimation to run up to the first pause point. Menu and button events arrive in
 * actionPerformed and itemStateChanged, which use the bits of animationState to pick a forward,
 * backward, step-over or run-to-end routine. Each of these routines moves through the program with
 * executePacket or unexecutePacket. These helpers read and update the shared fields currentPacket,
 * highlightPacket, lastAdvPacket, lastExePacket and animationState, so flags must be set before
 * the helpers that test them are called.
 */
package animator;

import emachine.Emachine;
import emachine.EmachineConstants;
import emachine.InternalEmachineException;
import emachine.PacketTable;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.MenuItem;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import objfile.InvalidFileException;

import varlist.VariableData;
import varlist.VariableList;
import varlist.VarlistConstants;

public class ProgramAnimator
    extends Frame
    implements ActionListener, ItemListener, AnimatorConstants,
		     EmachineConstants, VarlistConstants {

	/**
	 * Handles closing the window: when hosted by an applet the frame is only hidden so it can be
	 * shown again, otherwise the whole JVM exits.
	 */
	static class WindowEventHandler extends WindowAdapter {   
       
    // The animator frame whose window events this handler receives.
    private ProgramAnimator animator;
    
    public void windowClosing(WindowEvent event) {
      if (animator.inApplet)
        animator.setVisible(false);
      else System.exit(0);
    }
    
    WindowEventHandler(ProgramAnimator animator) {
      this.animator = animator;
    }
  }
    
    /**
     * Shared by the frame and every panel it creates, so all panels draw text in the same face and
     * size.
     */
    private final Font animatorFont =
    new Font("Courier", Font.PLAIN, 14);
     private static Color green = new Color(0,128,0);
     private static Color red = Color.red;
     private static Color black = Color.black;
     /**
      * Color used by the next highlightSource call, set just before each call: red marks the
      * packet about to run forward, green the last advanced stretch, black a backward position.
      */
     private Color sourceHColor;
     private Applet animatorApplet;
     private AnimatorMenu animatorMenu;
     private ScrollPane sourceScrollPane;
     private ScrollPane variablesScrollPane;
     private ScrollPane ioScrollPane;
     private SourcePanel sourcePanel;
     private VariablesPanel variablesPanel;
     private IOPanel ioPanel;
     private ButtonPanel buttonPanel;
     private FileDialog fileDialog;
     private Emachine emachine;
     /**
      * Packet the Emachine will handle next; refreshed by getCurrentPacket after every execute or
      * unexecute, so cost and type checks must read it before that refresh.
      */
     private PacketTable currentPacket;
     /**
      * Last packet handed to highlightSource, recorded even while automatic stepping suppresses
      * drawing.
      */
     private PacketTable highlightPacket;
     /**
      * Highlighted packet saved by executeFPE before it runs ahead; redrawn in green when the
      * display returns to the advance view.
      */
     private PacketTable lastAdvPacket;
     /**
      * Packet shown in red for the execute view: the paused packet when it shows source, otherwise
      * the last highlighted one.
      */
     private PacketTable lastExePacket;
     /**
      * Kept between calls so updateVariables can redraw the previous list unchanged while
      * reverseAtEnd is set.
      */
     private String[] varText;
     private boolean[] varChanged;
     // Bit flags: 1 = running forward, 2 = pause mode, 4 = advance pending,
     // 8 = automatic stepping in progress.
     private int animationState;
     /**
      * Sum of executed packet sizes (endAddress - startAddress + 1), raised going forward and
      * lowered going backward, never below zero.
      */
     private int cost;
     private boolean inApplet = false;
     /**
      * Set only inside backward while turning around at program end, so updateVariables redraws
      * the stored list instead of building one from the scope.
      */
     private boolean reverseAtEnd = false;
     /**
      * Cancel dialog for automatic stepping; its cancel() ends the stepping loops, and the
      * completion methods dispose it and null it.
      */
     AnimatorDialog cancelDialog;
     
  /**
   * Lays out a GridBag grid: source at top left (weights 75/70), variables at top right (weight
   * 25), I/O across the second row and buttons across the third. Buttons stay disabled until a
   * file loads. Under an applet the object file is fetched as name + ".cod" from the code base;
   * otherwise the name is used as a local path.
   */
  public ProgramAnimator(Applet a, String objectFileName) {
    super("WebLab Program Animator");
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    if (a != null) {
    	animatorApplet = a;
      inApplet = true;
    }
    animatorMenu = new AnimatorMenu(this, inApplet);
    setFont(animatorFont);
    setLayout(layout);

    sourceScrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
    buildConstraints(constraints,0,0,1,1,75,70,GridBagConstraints.BOTH);
    layout.setConstraints(sourceScrollPane,constraints);
    sourcePanel = new SourcePanel("Source",
    		animatorFont, sourceScrollPane,null);
    sourceScrollPane.add(sourcePanel);
    add(sourceScrollPane);

    variablesScrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
    buildConstraints(constraints,1,0,1,1,25,0,GridBagConstraints.BOTH);
    layout.setConstraints(variablesScrollPane,constraints);
    variablesPanel = new VariablesPanel("Variables",
    		animatorFont, variablesScrollPane,null,null,null);
    variablesScrollPane.add(variablesPanel);
    add(variablesScrollPane);

    ioScrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
    buildConstraints(constraints,0,1,2,1,0,20,GridBagConstraints.BOTH);
    layout.setConstraints(ioScrollPane,constraints);
    ioPanel = new IOPanel("I/O", animatorFont, ioScrollPane);
    ioScrollPane.add(ioPanel);
    add(ioScrollPane);

    buttonPanel = new ButtonPanel(this,animatorFont);
    buttonPanel.disableButtons();
    buildConstraints(constraints,0,2,2,1,0,10,GridBagConstraints.BOTH);
    layout.setConstraints(buttonPanel,constraints);
    add(buttonPanel);

    setSize(800,700);
		show();
		addWindowListener(new WindowEventHandler(this));

    // With no file name the frame opens empty and waits for a file chosen from the menu.
    if (objectFileName != null) {
      if (inApplet) {
        try {
          loadFile(objectFileName, null,
                     new URL(animatorApplet.getCodeBase(),
                   new String(objectFileName + ".cod")));}
          catch (MalformedURLException e) {
            new AnimatorDialog(this,1,null,
                               "Internal Emachine error:",
                               "Bad URL: " + objectFileName + ".cod");}}
      else
        loadFile(objectFileName, objectFileName, null);} }

  /**
   * Standalone entry point: the first argument, if any, names the object file; with none, nothing
   * is loaded.
   */
  public static void main(String[] args) {
    new ProgramAnimator(null, args.length > 0 ? args[0] : null);}
   
	/**
	 * Fills the one constraints object in place; because the constructor reuses it for every
	 * component, each call sets all seven fields before setConstraints copies them.
	 */
	void buildConstraints(GridBagConstraints g, int gx,int gy,int gw,int
    gh,int wx,int wy,int fill) {

    g.gridx = gx;
    g.gridy = gy;
    g.gridwidth = gw;
    g.gridheight = gh;
    g.weightx = wx;
    g.weighty = wy;
    g.fill = fill;}

  /**
   * Menu commands: USINGANIMATOR shows help, EXIT hides the frame or exits, ANIMATE opens a file
   * dialog, and any other command is a program name fetched from the applet code base. Button
   * presses are routed by direction and by the pause and advance bits.
   */
  public void actionPerformed(ActionEvent e) {

    Object o = e.getSource();
    String s;
    if (o instanceof MenuItem) {
      if ((s = e.getActionCommand()) == AnimatorConstants.USINGANIMATOR) {
        new AnimatorDialog(this,0,null,"","");
        return;}

      if (s == AnimatorConstants.EXIT) {
        if (inApplet) {
          setVisible(false);
          new WindowEvent(this,WindowEvent.WINDOW_CLOSING);
          return;}
        else System.exit(0);
          return;}


      if (s == AnimatorConstants.ANIMATE) {
        FileDialog fd = animatorMenu.fileDialog();
        fd.show();
        String chosenDirectory = fd.getDirectory();
        String chosenFileName = fd.getFile();
        // Resets the dialog's file field to the pattern for its next showing; done after reading
        // the choice so the choice is not overwritten.
        fd.setFile("*.cod");
        if (chosenFileName != null) {
          loadFile(chosenFileName,
                         chosenDirectory + chosenFileName, null);
          return;}
        else {
          fd.setVisible(false);
          return;}}
      else
      	try{
        // Other menu commands name programs stored as <name>.cod relative to the applet code base.
        loadFile(s, null,
                   new URL(animatorApplet.getCodeBase(),new
               String(s + ".cod")));}
			catch(MalformedURLException ex)
			{
				new AnimatorDialog(this,1,null,"Internal Emachine error:",
                                   "Bad URL: " + s + ".cod");}
			return;
				}
				
	if (o instanceof Button) {
      // With bit 1 clear the press steps backward; without pause mode it runs to the next pause
      // point. In pause mode presses alternate: from state 3, executeFPE runs ahead and sets bit 4
      // (state 7), and the next press, executeFPA, only moves the highlight and clears it back to
      // 3.
      if (o == buttonPanel.advOrExec()) {
        if ((animationState & 1) != 1)
          executeBackward();
        else
          if ((animationState & 2) != 2)
            executeFNP();
          else
            if ((animationState & 4) != 4)
              executeFPE();
            else
              executeFPA();}
      else
        if (o == buttonPanel.resetCost())
          resetCost();
        else
          if (o == buttonPanel.resetProgram())
            resetAnimation();
          else
            if (o == buttonPanel.execToEnd()) {
              // The cancel dialog must exist before stepping starts because the loops poll its
              // cancel() after each packet.
              cancelDialog = new AnimatorDialog(this,3,null,"","");
              execToEnd();}
            else
              if (o == buttonPanel.stepOverCall()) {
                cancelDialog = new AnimatorDialog(this,3,null,"","");
                if((animationState & 1) == 1)
                  stepFOC();
                else
                  stepBOC();}
              else
                if (o == buttonPanel.stepOverLoop()) {
                  cancelDialog = new AnimatorDialog(this,3,null,"","");
                  if ((animationState & 1) == 1)
                    stepFOL();
                  else
                    stepBOL();}}}	
    
	/**
	 * Pause toggles bit 2; the forward and backward checkboxes switch the direction of execution.
	 */
	public void itemStateChanged(ItemEvent e) {

    Object o = e.getSource();
    if (o == buttonPanel.pause()) {
      pause();
      return;}
    else {
      if (o == buttonPanel.forward())
        forward();
      else
        if (o == buttonPanel.backward())
          backward();}}
	

	/**
	 * Zeroes animationState and disables buttons first, so a failed load leaves nothing runnable.
	 * On success the Emachine is replaced, the old source panel is swapped for one holding the new
	 * source, and the animation is reinitialised. Load errors appear in a dialog.
	 */
	private void loadFile(String fileName, String objectFileName, URL url) {
	
	  animationState = 0;
	  buttonPanel.disableButtons();
	  
	  try {
	    super.setTitle("Loading " + fileName + "...");
	    // Exactly one of objectFileName and url is non-null at every call here: a path for local
	    // files, a URL under an applet.
	    emachine = new Emachine(this,objectFileName,url,false);
	    super.setTitle("Animate: " + fileName);
	    sourceScrollPane.remove(sourcePanel);
	    sourcePanel = new SourcePanel("Source", animatorFont, sourceScrollPane,
	    	emachine.getSourceCode());
	    sourceScrollPane.add(sourcePanel);
	    sourceScrollPane.setScrollPosition(
	    	AnimatorConstants.INITIAL_SCROLL_POSITION);
	    sourceScrollPane.validate();
	    sourcePanel.repaint();
	    initAnimation();}

			catch (InvalidFileException e)
			{
				new AnimatorDialog(this,1,null,"Error occurred while loading object file:",e.getMessage());}
			catch (InternalEmachineException e)
			{
				new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());}}
	
	/**
	 * Clears variables, I/O and cost, then sets state 7 (forward, pause mode, advance pending). It
	 * runs packets to the first pause point without checking for program end, and records
	 * lastExePacket so the first press, executeFPA, has a packet to show.
	 */
	private void initAnimation()
	{
		resetVariables();
		resetIO();
		resetCost();
		buttonPanel.initButtons();
		animationState = 7;
		lastAdvPacket = null;
		lastExePacket = null;
		try
		{
			getCurrentPacket();
			while (emachine.pause(currentPacket) == false)
				executePacket();
			if (emachine.showSource(currentPacket) == true)
				lastExePacket= currentPacket;
			else
				lastExePacket = highlightPacket;
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}
	
	/**
	 * Always records the packet in highlightPacket but draws only when bit 8 is clear, so
	 * automatic stepping does not repaint the source for every packet.
	 */
	private void highlightSource(PacketTable packet)
	{
		try
		{
			highlightPacket = packet;
			if ((animationState & 8) != 8)
				sourcePanel.highlightText(emachine.startLine(packet),
				emachine.endLine(packet),emachine.startCol(packet),
				emachine.endCol(packet),sourceHColor);
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}
	/**
	 * Swaps in a fresh empty panel rather than clearing the old one.
	 */
	private void resetVariables()
	{
		if (variablesPanel != null)
			variablesScrollPane.remove(variablesPanel);
		variablesPanel = new VariablesPanel("Variables",
		animatorFont,variablesScrollPane,null,null,null);
		variablesScrollPane.add(variablesPanel);
		variablesScrollPane.setScrollPosition(
		AnimatorConstants.INITIAL_SCROLL_POSITION);
		variablesScrollPane.validate();
		variablesPanel.repaint();
	}

	/**
	 * Builds the list from the scope of the current packet. VLPROCHEAD items become banner lines,
	 * and other items are indented two spaces per level above 1; a level-3 variable gets four
	 * spaces. Each item fills one slot, so k advances in step with i and both arrays match the
	 * list size.
	 */
	private void updateVariables()
	{
		int i,j;
		int k = 0;
		try
		{
			// While reverseAtEnd is set, the stored varText and varChanged are drawn again
			// unchanged.
			if (reverseAtEnd == false)
			{
				Vector varlist = (new VariableList(emachine)).buildVarlist(
					emachine.scope(currentPacket));
				varText = new String[varlist.size()];
				varChanged = new boolean[varlist.size()];
				for (i = 0; i < varlist.size(); i++)
				{
					VariableData currentVar = 
						(VariableData)varlist.elementAt(i);
					// a VLPROCHEAD item marks a scope header line
					if (currentVar.itemType() != VLPROCHEAD)
					{
						StringBuffer lineStart = new StringBuffer();
						for (j = 1; j < currentVar.level(); j++)
							lineStart.append("  ");
						varText[k] = lineStart.toString() + currentVar.text();
						varChanged[k] = currentVar.changed();
						k++;
					}
					else
						varText[k++] =	"-=-=- " + currentVar.text() + " -=-=-";
				}
			}
			Color h;
			if ((animationState & 1) == 1)
				h = Color.red;
			else
				h = Color.red;
			// The panel is rebuilt with the new text each time rather than updated in place.
			if (variablesPanel != null)
				variablesScrollPane.remove(variablesPanel);
			variablesPanel = new VariablesPanel("Variables",
			animatorFont,variablesScrollPane,varText,varChanged,h);
			variablesScrollPane.add(variablesPanel);
			variablesScrollPane.setScrollPosition(
			AnimatorConstants.INITIAL_SCROLL_POSITION);
			variablesScrollPane.validate();
			variablesPanel.highlightText();
			variablesPanel.repaint();
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal emachine error:",e.getMessage());
		}
	}
	
	private void resetIO()
	{
		if (ioPanel != null)
			ioScrollPane.remove(ioPanel);
		ioPanel = new IOPanel("I/O",animatorFont,ioScrollPane);
		ioScrollPane.add(ioPanel);
		ioScrollPane.setScrollPosition(AnimatorConstants.INITIAL_SCROLL_POSITION);
		ioScrollPane.validate();
		ioPanel.repaint();
	}

	/**
	 * Invalidates the label and validates its parent so the label resizes when the number gets
	 * wider.
	 */
	private void resetCost()
	{
		cost = 0;
		buttonPanel.costValue().setText(String.valueOf(cost));
		buttonPanel.costValue().invalidate();
		buttonPanel.costValue().getParent().validate();
	}

	/**
	 * Forward adds n. Backward subtracts with a floor of zero: cost 10 with n 4 gives 6, cost 5
	 * with n 8 gives 0, and a cost of 0 stays 0.
	 */
	private void updateCost(int n)
	{
		if ((animationState & 1) == 1)
			cost = cost + n;
		else
			if (cost == 0);
			else
				if (n > cost)
					cost = 0;
				else
					cost = cost - n;
		buttonPanel.costValue().setText(String.valueOf(cost));
		buttonPanel.costValue().invalidate();
		buttonPanel.costValue().getParent().validate();
	}

	/**
	 * During automatic stepping highlighting is suppressed, so bit 8 is cleared just long enough
	 * to draw highlightPacket and then restored; this lets the user see which statement is asking
	 * for input.
	 */
	void showInputDialog(FileInfo fi)
	{
		if ((animationState & 8) == 8)
		{
			int tempState = animationState;
			animationState &= ~8;
			highlightSource(highlightPacket);
			animationState = tempState;
		}
		new AnimatorDialog(this,2,fi,"","");
	}

	
	/**
	 * Validating the scroll pane after appending lets it pick up the panel's new size before
	 * repainting.
	 */
	void updateIO(char c)
	{
		ioPanel.updateIO(c);
		ioScrollPane.invalidate();
		ioScrollPane.validate();
		ioPanel.repaint();
	}
	
	void updateIO()
	{
		ioPanel.updateIO();
		ioScrollPane.invalidate();
		ioScrollPane.validate();
		ioPanel.repaint();
	}

	/**
	 * Redraws the source and variables panels whenever the frame repaints.
	 */
	public void paint(Graphics g)
	{
		sourcePanel.repaint();
		variablesPanel.repaint();
	}

	/**
	 * Non-pause stepping: clears the advance bit and the change record, then runs packets until a
	 * pause point, stopping early with endOfProgram. The next packet is shown in red and backward
	 * becomes available.
	 */
	private void executeFNP()
	{
		animationState &= ~4;
		emachine.clearChangeRecord();
		try
		{
			do {
					executePacket();

				if (emachine.endOfProgram(currentPacket))
				{
					endOfProgram();
					return;
				}
			}
			while (emachine.pause(currentPacket) == false);
			sourceHColor = red;
			if (emachine.showSource(currentPacket) == true)
				highlightSource(currentPacket);
			buttonPanel.backward().setEnabled(true);
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}


	/**
	 * First half of a pause-mode step: it sets the advance bit and saves the current highlight as
	 * lastAdvPacket, then runs to the pause point. It shows the stretch just run in green from
	 * lastAdvPacket and labels the button ADVANCE.
	 */
	private void executeFPE()
	{
		animationState |= 4;
		lastAdvPacket = highlightPacket;
		emachine.clearChangeRecord();
		try
		{
			do {	executePacket();
				if (emachine.endOfProgram(currentPacket)){
					endOfProgram();
					return;
				}
			}
			while (emachine.pause(currentPacket) == false);
			if (emachine.showSource(currentPacket) == true)
				lastExePacket= currentPacket;
			else
				lastExePacket = highlightPacket;
			sourceHColor = green;
			highlightSource(lastAdvPacket);
			buttonPanel.advOrExec().setLabel(AnimatorConstants.ADVANCE);
			buttonPanel.backward().setEnabled(true);
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}

	/**
	 * Second half of a pause-mode step: no packet runs. The current packet is refreshed after
	 * clearing bit 4, so the step-over buttons are rechecked, and the next packet is highlighted
	 * in red.
	 */
	private void executeFPA()
	{
		animationState &= ~4;
		// With no advance pending, the step-over buttons apply to the packet about to run.
		getCurrentPacket();
		try
		{
			sourceHColor = red;
			if (emachine.showSource(currentPacket) == true)
				highlightSource(currentPacket);
			else
				highlightSource(lastExePacket);
			buttonPanel.advOrExec().setLabel(AnimatorConstants.EXECUTE);
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}

	/**
	 * Undoes packets back to the previous pause point; if endOfProgram reports true on the way,
	 * the whole animation is reset instead. Variables are refreshed at the stop point.
	 */
	private void executeBackward()
	{
		animationState &= ~4;
		emachine.clearChangeRecord();
		try
		{
			do {	unexecutePacket();

				if (emachine.endOfProgram(currentPacket)){
					resetAnimation();
					return;
				}
			}
			while (emachine.pause(currentPacket) == false);
			sourceHColor = black;
			if (emachine.showSource(currentPacket) == true)
				highlightSource(currentPacket);
			if (emachine.updateVars(currentPacket) == true)
				updateVariables();
			buttonPanel.forward().setEnabled(true);
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}

	/**
	 * Also recomputes the step-over buttons from the current state bits; at program end they keep
	 * their previous state.
	 */
	private void getCurrentPacket()
	{

		currentPacket = emachine.getCurrentPacket();
		if (emachine.endOfProgram(currentPacket) == false)
		{
			buttonPanel.stepOverCall().setEnabled(canStepOverCall());
			buttonPanel.stepOverLoop().setEnabled(canStepOverLoop());
		}
	}

	/**
	 * Order matters here: highlight, run, charge cost, refresh variables unless automatic, and
	 * only then fetch the next packet. This keeps cost and variable checks on the packet that just
	 * ran; a packet spanning addresses 100..104 adds 5.
	 */
	private void executePacket()
	{
		try
		{
			if (emachine.showSource(currentPacket) == true)
				highlightSource(currentPacket);
			emachine.executePacket();
			updateCost(emachine.endAddress(currentPacket) -
			emachine.startAddress(currentPacket) + 1);
			if ((animationState & 8) != 8)
				if (emachine.updateVars(currentPacket) == true)
					updateVariables();
			getCurrentPacket();
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}

	/**
	 * Mirrors executePacket, except variables are refreshed before the Emachine call. The
	 * direction comes from the last emachine.reverse() made by backward.
	 */
	private void unexecutePacket()
	{
		try
		{
			if (emachine.showSource(currentPacket) == true)
				highlightSource(currentPacket);
			if ((animationState & 8) != 8)
				if (emachine.updateVars(currentPacket) == true)
					updateVariables();
			emachine.executePacket();
			updateCost(emachine.endAddress(currentPacket) -
			emachine.startAddress(currentPacket) + 1);
			getCurrentPacket();
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}

	// Packet types: 1 = begin of call, 2 = end of call, 3 = begin of loop, 4 = end of loop.
	private boolean canStepOverCall()
	{
		// Never allowed during automatic stepping. Going forward it needs no pending advance and a
		// call-begin packet (type 1); going backward it needs a call-end packet (type 2). An
		// Emachine error gives false.
		if ((animationState & 8) == 8)
			return false;
		else
			try
			{
				if ((animationState & 1) == 1)
				{
					if ((animationState & 4) != 4)
						if (emachine.pktType(currentPacket) == 1)
							return true;
				}
				else
				{
					if (emachine.pktType(currentPacket) == 2)
						return true;
				}
			}
			catch (InternalEmachineException e)
			{
				new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
			}
		return false;
	}

	private boolean canStepOverLoop()
	{
		// Same rules as canStepOverCall, using loop-begin (type 3) forward and loop-end (type 4)
		// backward.
		if ((animationState & 8) == 8)
			return false;
		else
			try
			{
				if ((animationState & 1) == 1)
				{
					if ((animationState & 4) != 4)
						if (emachine.pktType(currentPacket) == 3)
							return true;
				}
				else
				{
					if (emachine.pktType(currentPacket) == 4)
						return true;
				}
			}
			catch (InternalEmachineException e)
			{
				new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
			}
		return false;
	}


	/**
	 * Leaves animationState unchanged and disables everything except reset, backward and reset
	 * cost, so the user can only rewind or restart.
	 */
	void endOfProgram()
	{

		sourcePanel.removeHighlighting();
		resetVariables();
		buttonPanel.disableButtons();
		buttonPanel.resetProgram().setEnabled(true);
		buttonPanel.backward().setEnabled(true);
		buttonPanel.resetCost().setEnabled(true);
		buttonPanel.advOrExec().setLabel(AnimatorConstants.COMPLETED);
	}

	/**
	 * Toggles bit 2 and syncs the checkbox. The display changes only while an advance is pending
	 * (bit 4): entering pause mode shows lastAdvPacket in green with ADVANCE, leaving it shows
	 * lastExePacket in red with EXECUTE.
	 */
	private void pause()
	{
		animationState ^= 2;
		if ((animationState & 2) == 2)
			buttonPanel.pause().setState(true);
		else
			buttonPanel.pause().setState(false);
		if ((animationState & 4) == 4)
			if ((animationState & 2) == 2)
			{
				if (lastAdvPacket != null)
				{
					sourceHColor = green;
					highlightSource(lastAdvPacket);
				}
				else
					sourcePanel.removeHighlighting();
				buttonPanel.advOrExec().setLabel(AnimatorConstants.ADVANCE);
			}
			else
			{
				if (lastExePacket != null)
				{
					sourceHColor = red;
					highlightSource(lastExePacket);
				}
				else
					sourcePanel.removeHighlighting();
				buttonPanel.advOrExec().setLabel(AnimatorConstants.EXECUTE);
			}
	}

	/**
	 * Acts only when currently going backward. Bit 1 is set before getCurrentPacket so the
	 * step-over checks use forward rules. Exactly state 7 restores the green advance view; for
	 * example, state 6 becomes 7 and shows ADVANCE, while 2 becomes 3 and shows EXECUTE.
	 */
	private void forward()
	{
		if ((animationState & 1) != 1)
			try
			{
				emachine.reverse();
				animationState |= 1;
				getCurrentPacket();
				buttonPanel.forward().setState(true);
				buttonPanel.backward().setState(false);
				while (emachine.pause(currentPacket) == false)
					executePacket();
				if (animationState != 7)
				{
					sourceHColor = red;
					if (emachine.showSource(currentPacket) == true)
						highlightSource(currentPacket);
					buttonPanel.advOrExec().setLabel(AnimatorConstants.EXECUTE);
					buttonPanel.pause().setEnabled(true);
				}
				else
				{
					if (lastAdvPacket != null)
					{
						sourceHColor = green;
						highlightSource(lastAdvPacket);
					}
					else
						sourcePanel.removeHighlighting();
					buttonPanel.advOrExec().setLabel(AnimatorConstants.ADVANCE);
					buttonPanel.pause().setEnabled(true);
				}
				buttonPanel.execToEnd().setEnabled(true);
			}
			catch (InternalEmachineException e)
			{
				new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
			}
	}

	/**
	 * Acts only when going forward. At program end it sets reverseAtEnd so updateVariables redraws
	 * the stored list, since endOfProgram emptied the panel. Bit 1 is cleared before
	 * getCurrentPacket, and pause and run-to-end are disabled while going backward.
	 */
	private void backward()
	{
		if ((animationState & 1) == 1)
			try
			{
				sourceHColor = black;
				if (emachine.endOfProgram(currentPacket) == true)
					reverseAtEnd = true;
				emachine.reverse();
				animationState &= ~1;
				getCurrentPacket();
				buttonPanel.forward().setState(false);
				buttonPanel.backward().setState(true);
				while (emachine.pause(currentPacket) == false)
					unexecutePacket();
				if (emachine.showSource(currentPacket) == true)
					highlightSource(currentPacket);
				updateVariables();
				reverseAtEnd = false;
				buttonPanel.advOrExec().setLabel(AnimatorConstants.UNEXECUTE);
				buttonPanel.advOrExec().setEnabled(true);
				buttonPanel.pause().setEnabled(false);
				buttonPanel.execToEnd().setEnabled(false);
			}
			catch (InternalEmachineException e)
			{
				new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
			}
	}

	/**
	 * Steps over a call automatically with bit 8 set, so drawing and variable refreshes are
	 * skipped. localLevel starts at 1 for the call being entered; it rises on each call begin and
	 * falls on each call end. Once it hits 0 the matching end packet runs on the next pass and the
	 * loop stops, unless cancel comes first.
	 */
	private void stepFOC()
	{
		animationState |= 8;
		sourcePanel.removeHighlighting();
		buttonPanel.disableButtons();
		buttonPanel.advOrExec().setLabel(AnimatorConstants.AUTOMATIC);
		try
		{
			int localLevel = 1;
			getCurrentPacket();
			do {	executePacket();
				if (localLevel == 0)
					break;
				if (emachine.pktType(currentPacket) == 1)
					localLevel++;
				if (emachine.pktType(currentPacket) == 2)
					localLevel--;}
			while (!cancelDialog.cancel());
			autoForwardCompletion();
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}

	/**
	 * currentLevel is the scope of the loop-begin packet, read before the refresh. localLevel
	 * counts calls entered within the loop; outside any such call, stepping stops once the next
	 * packet's scope is lower than currentLevel.
	 */
	private void stepFOL()
	{
		animationState |= 8;
		sourcePanel.removeHighlighting();
		buttonPanel.disableButtons();
		buttonPanel.advOrExec().setLabel(AnimatorConstants.AUTOMATIC);
		try
		{
			int localLevel = 0;
			int currentLevel = emachine.pktScope(currentPacket);
			getCurrentPacket();
			do {	executePacket();
				if (localLevel == 0)
					if (emachine.pktScope(currentPacket) < currentLevel)
						break;
				if (emachine.pktType(currentPacket) == 1)
					localLevel++;
				if (emachine.pktType(currentPacket) == 2)
					localLevel--;}
			while (!cancelDialog.cancel());
			autoForwardCompletion();
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}

	/**
	 * Backward mirror of stepFOC: going in reverse, a call end raises the nesting count and a call
	 * begin lowers it.
	 */
	private void stepBOC()
	{
		animationState |= 8;
		sourcePanel.removeHighlighting();
		buttonPanel.disableButtons();
		buttonPanel.advOrExec().setLabel(AnimatorConstants.AUTOMATIC);
		try
		{
			int localLevel = 1;
			getCurrentPacket();
			do {	unexecutePacket();
				if (localLevel == 0)
					break;
				if (emachine.pktType(currentPacket) == 1)
					localLevel--;
				if (emachine.pktType(currentPacket) == 2)
					localLevel++;}
			while (!cancelDialog.cancel());
			autoBackwardCompletion();
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}

	/**
	 * Backward mirror of stepFOL, with call ends raising and call begins lowering the nesting
	 * count while scope is compared with the starting packet.
	 */
	private void stepBOL()
	{
		animationState |= 8;
		sourcePanel.removeHighlighting();
		buttonPanel.disableButtons();
		buttonPanel.advOrExec().setLabel(AnimatorConstants.AUTOMATIC);
		try
		{
			int localLevel = 0;
			int currentLevel = emachine.pktScope(currentPacket);
			getCurrentPacket();
			do {	unexecutePacket();
				if (localLevel == 0)
					if (emachine.pktScope(currentPacket) < currentLevel)
						break;
				if (emachine.pktType(currentPacket) == 1)
					localLevel--;
				if (emachine.pktType(currentPacket) == 2)
					localLevel++;}
			while (!cancelDialog.cancel());
			autoBackwardCompletion();
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}

	/**
	 * Clears the advance bit and sets automatic mode, then runs until atEnd or until cancel is
	 * seen after a packet.
	 */
	private void execToEnd()
	{
		animationState = (animationState & ~4) | 8;
		sourcePanel.removeHighlighting();
		buttonPanel.disableButtons();
		buttonPanel.advOrExec().setLabel(AnimatorConstants.AUTOMATIC);
		try
		{
			getCurrentPacket();
			sourceHColor = red;
			while (emachine.atEnd(currentPacket) == false)
			{
				executePacket();
				if (cancelDialog.cancel())
					break;
			}
			autoForwardCompletion();
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}

	/**
	 * Clears bit 8 first so the remaining packets draw again. It clears the change record so only
	 * the final stretch is marked, and updates variables unconditionally because automatic steps
	 * skipped that. It needs cancelDialog to have been set by actionPerformed.
	 */
	private void autoForwardCompletion()
	{
		try
		{
			animationState &= ~8;
			emachine.clearChangeRecord();
			while (emachine.pause(currentPacket) == false)
				executePacket();
			sourceHColor = red;
			if (emachine.showSource(currentPacket) == true)
				highlightSource(currentPacket);
			updateVariables();
			buttonPanel.advOrExec().setLabel(AnimatorConstants.EXECUTE);
			buttonPanel.advOrExec().setEnabled(true);
			buttonPanel.pause().setEnabled(true);
			buttonPanel.forward().setEnabled(true);
			buttonPanel.backward().setEnabled(true);
			buttonPanel.execToEnd().setEnabled(true);
			buttonPanel.resetProgram().setEnabled(true);
			buttonPanel.resetCost().setEnabled(true);
			cancelDialog.dispose();
			cancelDialog = null;
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}

	/**
	 * Same as autoForwardCompletion but reversed; run-to-end stays off because it only runs
	 * forward.
	 */
	private void autoBackwardCompletion()
	{
		try
		{
			animationState &= ~8;
			emachine.clearChangeRecord();
			while (emachine.pause(currentPacket) == false)
				unexecutePacket();
			sourceHColor = black;
			if (emachine.showSource(currentPacket) == true)
				highlightSource(currentPacket);
			if (emachine.updateVars(currentPacket) == true)
				updateVariables();
			buttonPanel.advOrExec().setLabel(AnimatorConstants.UNEXECUTE);
			buttonPanel.advOrExec().setEnabled(true);
			buttonPanel.pause().setEnabled(true);
			buttonPanel.forward().setEnabled(true);
			buttonPanel.backward().setEnabled(true);
			buttonPanel.execToEnd().setEnabled(false);
			buttonPanel.resetProgram().setEnabled(true);
			buttonPanel.resetCost().setEnabled(true);
			cancelDialog.dispose();
			cancelDialog = null;
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal Emachine error:",e.getMessage());
		}
	}

	/**
	 * Saves the state first because initAnimation forces state 7 with pause mode on. If pause mode
	 * was off before, pause() turns it off again; for example, old state 1 ends as 5.
	 */
	private void resetAnimation()
	{
		int tempState = animationState;
		try
		{
			emachine.reset();
			sourcePanel.removeHighlighting();
			sourceScrollPane.setScrollPosition(
			AnimatorConstants.INITIAL_SCROLL_POSITION);
			sourceScrollPane.validate();
			sourcePanel.repaint();
			initAnimation();
			if ((tempState & 2) == 2)
				return;
			else
				pause();
		}
		catch (InternalEmachineException e)
		{
			new AnimatorDialog(this,1,null,"Internal emachine error:",e.getMessage());
		}
	}
}
