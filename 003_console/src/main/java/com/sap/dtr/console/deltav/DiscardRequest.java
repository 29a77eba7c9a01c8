/*
 * Builds a DISCARD request whose XML body names a target and an activity, followed by either an
 * undo marker or a target workspace.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;

import java.text.MessageFormat;

public class DiscardRequest extends HttpXmlRequest
{
  private final Path workspace;
  private final Path target;
  private final Path activity;
  private final boolean undo;

  /**
   * @param workspace null if undo is true
   */
  public DiscardRequest(
    Session session,
    Path resourcePath,
    Path workspace,
    Path target,
    Path activity,
    boolean undo)
  {
    super(session, "DISCARD", resourcePath);
    this.workspace = workspace;
    this.target = target;
    this.activity = activity;
    this.undo = undo;
  }

  /**
   * Validates before writing. Exactly one of "workspace is non-null" and "undo is set" must hold;
   * otherwise a CommandLineException naming both options is thrown. HttpXmlRequest.getBody calls
   * this method, so these checks fire whenever the body is built.
   */
  protected void writeXml(IXmlBuilder b)
  {
    if (workspace != null && undo)
    {
      throw new CommandLineException(MessageFormat.format(
        Messages.getString("DiscardRequest.OptionsCannotBeUsedTogether_Exception"),
        new Object[]
        {
          "workspace",
          "undo" }));
    }

    if (workspace == null && undo == false)
    {
      throw new CommandLineException(MessageFormat.format(
        Messages.getString("DiscardRequest.OneOfTheOptionsHasToBeSet_Exception"),
        new Object[]
        {
          "workspace",
          "undo" }));
    }

    // The session turns both target and activity into hrefs; the activity goes inside an
    // activity-set element.
    b
      .open_XCM_discard()
      .open_XCM_discard_target()
      .href(getSession().createHref(target))
      .close_XCM_discard_target()
      .open_DAV_activity_set()
      .href(getSession().createHref(activity))
      .close_DAV_activity_set();

    // The undo marker and the target workspace are mutually exclusive children written after the
    // activity set.
    if (undo)
    {
      b.empty_XCM_undo_discard();
    }
    else
    {
      if (workspace != null)
      {
        b
          .open_XCM_target_workspace()
          .href(getSession().createHref(workspace))
          .close_XCM_target_workspace();
      }
      else
      {
        throw new CommandLineException(MessageFormat.format(
          Messages.getString("DiscardRequest.OptionMustBeSet"),
          new Object[]
          { "workspace" }));
      }
    }
    b.close_XCM_discard();
  }
}
