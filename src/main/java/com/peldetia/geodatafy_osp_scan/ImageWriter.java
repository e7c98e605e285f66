package com.peldetia.geodatafy_osp_scan;

import com.openspirit.OspTypes;
import com.tibco.openspirit.api.modelview.Attribute;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ImageWriter {

    // Kept in ascending order, as required by Arrays.binarySearch
    private static final char[] s_prohibitedChars = { '"', '*', '/', ':', '<', '>', '?', '\\', '|' };

    public static final String IMAGE_ATTRIBUTE = "Image";
    public static final String ABSOLUTE_IMAGE_PATH = "ImagePathAbsolute";
    public static final String RELATIVE_IMAGE_PATH = "ImagePathRelative";
    public static final String IMAGE_NAME_ATTR = "ImageName";
    public static final String IMAGE_METADATA_ATTR = "ImageMetadata";

    public static boolean isImageAttribute(Attribute attr) {
        return (IMAGE_ATTRIBUTE.equals(attr.getAttributeName())) && (attr.getOspType().equals(OspTypes.OTHER));
    }

    public static boolean isImageValue(Object attrVal) {
        if ((attrVal == null) || (!(attrVal instanceof BufferedImage))) {
            return false;
        }
        return true;
	}

	/**
	 * Returns false without writing to errors when the value is not a BufferedImage or the format
	 * is empty; only a missing base directory, an unwritable directory or an IOException add a
	 * message. The two path buffers must be non-null.
	 */
	public static boolean writeImageToFile(Object attrVal, String baseDir, String projectName, String imageName, String format, String imageMetadata, StringBuffer absolutePath, StringBuffer relativePath, StringBuffer errors) {
		if ((attrVal == null) || (!(attrVal instanceof BufferedImage))) {
            return false;
        }

        if ((format == null) || (format.length() == 0)) {
        	return false;
        }

        if ((baseDir == null) || (baseDir.length() == 0)) {
        	if (errors != null) {
        		errors.append("The image path is null.");
        	}
        	return false;
        }

        File baseFile = new File(baseDir);
        // The relative path starts from the base directory's last name element only, e.g. base
        // "/data/images" with project "P1" gives "images/P1/...".
        String relativePart = baseFile.getName();
        String absPart = baseFile.getAbsolutePath();
        if (projectName != null)
        {
        	String addOn = File.separator + projectName;
        	relativePart += addOn;
        	absPart += addOn;
        }

        File absFileObj = new File(absPart);
        if (!absFileObj.exists()) {
        	// The mkdirs result is not checked; a failed create shows up through the canWrite test
        	// below.
        	absFileObj.mkdirs();
        }

        if (!absFileObj.canWrite()) {
        	if (errors != null) {
        		errors.append("Directory '" + absFileObj.getAbsolutePath() + "' is not writable.\n");
        	}
        	return false;
        }

        // A null imageName throws NullPointerException here, after the directory may already have
        // been created.
        String imageFileName = ImageWriter.getValidFileName(imageName, '_');
        File imageFile = new File(absFileObj.getAbsolutePath() + File.separator + imageFileName + "." + format);
        relativePart += File.separator + imageFileName + "." +format;

        //Insert the final names at the beginning of the StringBuffer's, not append them, since
        //other image paths may already be present in the StringBuffer's, and they should be placed
        //later in the StringBuffer's.
        relativePath.insert(0, relativePart);
        // Both paths are recorded before the write, so they stay in the buffers even when the
        // method later returns false.
        absolutePath.insert(0, imageFile.getAbsolutePath());

		BufferedImage image = (BufferedImage) attrVal;
		PrintWriter fileWriter = null;
		try {
            // When no writer exists for the format, ImageIO.write returns false; no file is
            // written and the method returns false.
            if (ImageIO.write(image, format, imageFile)) {
            	if (imageMetadata != null) {
            		// write XML metadata file
            		File metadataFile = new File(imageFile.getAbsolutePath() + ".aux.xml");
                	if (!metadataFile.exists()) {
                		metadataFile.createNewFile();
                	}
                    // PrintWriter truncates an existing metadata file, so an old sidecar is
                    // overwritten rather than appended to.
                    fileWriter = new PrintWriter(metadataFile.getAbsolutePath());
                    fileWriter.println(imageMetadata);
            	}
            }
            else {
            	if (errors != null) {
            		errors.append("No image writer for format '" + format + "' to create image file '" + imageFile.getAbsolutePath() + "'.\n");
            	}
            	return false;
            }
		}
		catch (IOException e) {
			if (errors != null) {
				errors.append("Caught IOException creating image file '" + imageFile.getAbsolutePath() + "':  " + e.getMessage());
			}
			return false;
		}
		finally {
			if (fileWriter != null) {
				fileWriter.close();
			}
		}
		return true;
	}

    /**
     * Creates a valid file name from 'name' by replacing control characters
     * and prohibited characters with 'defaultChar'.
     *
     * @param name The proposed name to use.
     * @param defaultChar The character replacement character.
     * @return Same as 'name', but with invalid characters replaced.
     */
    static public String getValidFileName(String name, char defaultChar) {
        // Output has the same length as the input, one character replaced for one; a null name
        // throws NullPointerException.
        char[] proposedChars = name.toCharArray();
        char[] charBuf = new char[proposedChars.length];
        for (int i = 0; i < proposedChars.length; i++) {
            if (Character.isISOControl(proposedChars[i])) {
                charBuf[i] = defaultChar;
            }
            else if (Arrays.binarySearch(s_prohibitedChars, proposedChars[i]) >= 0) {
                charBuf[i] = defaultChar;
            }
            else {
                charBuf[i] = proposedChars[i];
            }
        }
        return (new String(charBuf));
    }

}
