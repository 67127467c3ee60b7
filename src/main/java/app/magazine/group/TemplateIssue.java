/*
 * A CachedIssueDownload for page templates, either the default template or one group's template
 * zip. The download goes to the file PdfReader names and is stamped from the parsed modification
 * text.
 */
package app.magazine.group;

import com.obnomex.pdf.PdfReader;

import java.io.File;
import java.text.ParseException;

public class TemplateIssue extends CachedIssueDownload
{
    private File templateFile;

    public TemplateIssue(String template, String lastModified) throws ParseException
    {
        super("avTemplate-default", template, lastModified);

        templateFile = PdfReader.getTemplateFile();
    }

    @Override
    public File getFile()
    {
        return templateFile;
    }

    public TemplateIssue(IssueGroup issue) throws ParseException
    {
        // The zip URL becomes the download address, and lastModifiedText becomes the date
        // isUpToDate() compares against.
        super("avTemplate-" + issue.groupName, issue.avTemplateZipUrl, issue.lastModifiedText);

        templateFile = PdfReader.getTemplateFileForPage(issue.groupId);
    }

}
