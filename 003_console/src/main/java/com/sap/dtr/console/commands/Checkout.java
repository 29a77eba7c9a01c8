package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.ActivityArgumentSpec;
import com.sap.dtr.console.commands.service.Checkouter;
import com.sap.dtr.console.commands.values.ActivityValue;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * The checkout command. Performs a checkout of a resource to a specified activity or to a freshly
 * created activity.
 */
public class Checkout extends JDavCommand {
    private static Messages checkoutMessages = new Messages(
            "com.sap.dtr.console.commands.checkoutmessages");

    // the value of the exclusive opton
    private boolean exclusive = false;

    // path of the activity to checkout the resource
    private String activity;

    // path of the resource to do checkout
    private String resourcePath;

    // output values
    private String wr, act;

    /**
     * Set whether the checkout should be exclusive.
     * 
     * @param exclusive <code>true</code> if the checkout should be exclusive, <code>false</code>
     *        otherwise.
     */
    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    /**
     * Sets the value of the activity to which to checkout the resource.
     * 
     * @param activity
     */
    public void setActivity(String activity) {
        this.activity = activity;
    }

    /**
     * Sets the path of the resource to checkout.
     * 
     * @param resourcePath the path of the resource
     */
    public void setResource(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Returns the working resource path for the console variable "$wr".
     * 
     * @return the path of the working resource that is created by the checkout
     */
    public String getWr() {
        return this.wr;
    }

    /**
     * Returns the activity path for the console variable "$act".
     * 
     * @return the path of the activity to which the checkout was performed
     */
    public String getAct() {
        return this.act;
    }

    /*
     * (non-Javadoc)
     * @see com.sap.dtr.console.commands.JDavCommand#runCommand()
     */
    protected void runCommand() throws ResponseParsingException, IOException {
        // With no activity given, a new one named "act_cip_" plus a unique suffix is created.
        // createActivity then replaces activity with the created path.
        if (activity == null) {
            String activityName = "act_cip_" + getUniqueSuffix();
            createActivity(activityName);
        } else {
            // check whether specified activity should be created
            IResource resource = Resource.fetchResource(getSession(), new Path(activity),
                    new PropertyNamesList());
            // A missing activity is created instead of failing. A null result from fetchResource
            // is taken to mean it does not exist.
            if (resource == null) {
                // the given activity does not exist
                createActivity(activity);
            } else {
                // An existing activity is reused and is still published through $act.
                act = activity;
            }
        }

        // Here activity is never null. It is either the existing path given by the user or the
        // path returned by createActivity.
        Resource ret = new Checkouter(getSession()).checkout(new Path(resourcePath), new Path(
                activity), exclusive);

        // A null result leaves wr unchanged and prints nothing.
        if (ret != null) {
            wr = ret.getPath().toString();
            // print the created working resource
            writer.println(MessageFormat.format(checkoutMessages
                    .getString("Checkout.CreatedWorkingResource"), wr));
        }
    }

    /**
     * Creates a new activity with the specified name in the default activities collection directory
     * and sets the new activity in the activity field and the act field.
     * 
     * @param activityName the name of the activity to create.
     * @throws IOException if any IO error occurs
     */
    private void createActivity(String activityName) throws IOException {
        // The parent of the activity's full path is the collection in which the activity is
        // created.
        Path activityPath = new Path(new ActivityValue(activityName).getFullPath());
        IResource actCollection = Resource.fetchResource(getSession(), activityPath.getParent(),
                new PropertyNamesList());
        // The path returned by the server replaces the short name, so the checkout and $act use
        // the full path.
        activity = actCollection.createActivity(activityName).getPath().toString();
        act = activity;
        writer.println(MessageFormat.format(checkoutMessages
                .getString("Checkout.CreatedActivity"), activityPath.toString()));
    }

    /**
     * Returns the command line specification for the class Checkout.
     * 
     * @return the spec
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("checkout", "co",
                Checkout.class);
        commandSpec.setShortDescription(checkoutMessages
                .getString("Checkout.CommandShortDescription"));
        commandSpec.setDescription(checkoutMessages.getString("Checkout.CommandDescription"));

        // Defaults to false, so a checkout is non-exclusive unless -x is given.
        commandSpec.addOption(new BooleanOptionSpec("exclusive", "x", false, checkoutMessages
                .getString("Checkout.Exclusive_OptionDescription")));

        commandSpec.addArgument(new ArgumentSpec("resource", true, checkoutMessages
                .getString("Checkout.Resource_ArgumentDescription")));
        // The activity is optional, which is why runCommand handles a null activity.
        commandSpec.addArgument(new ActivityArgumentSpec(false, checkoutMessages
                .getString("Checkout.Activity_ArgumentDescription")));

        // These names must match getWr and getAct, which supply the values.
        commandSpec.updatesVariable("wr");
        commandSpec.updatesVariable("act");

        commandSpec
                .addExample(new ExampleSpec(
                        checkoutMessages.getString("Checkout.CheckoutWithActivity_ExampleTitle"),
                        "checkout /ws/wspdir/wsp/dir/a.txt /act/myActivity", MessageFormat
                                .format(
                                        checkoutMessages
                                                .getString("Checkout.CheckoutWithActivity_ExampleDescription"),
                                        "/ws/wspdir/wsp/dir/a.txt", "/act/myActivity")));

        // "$act" shows that the generated activity ends up in the act variable.
        commandSpec.addExample(new ExampleSpec(checkoutMessages
                .getString("Checkout.CheckoutFile_ExampleTitle"),
                "checkout /ws/wspdir/wsp/dir/a.txt", MessageFormat.format(checkoutMessages
                        .getString("Checkout.CheckoutFile_ExampleDescription"),
                        "/ws/wspdir/wsp/dir/a.txt", "$act")));

        commandSpec
                .addExample(new ExampleSpec(
                        checkoutMessages
                                .getString("Checkout.CheckoutFileExclusively_ExampleTitle"),
                        "checkout -x /ws/wspdir/wsp/dir/a.txt", MessageFormat
                                .format(
                                        checkoutMessages
                                                .getString("Checkout.CheckoutFileExclusively_ExampleDescription"),
                                        "/ws/wspdir/wsp/dir/a.txt", "$act")));

        return commandSpec;
    }

}
