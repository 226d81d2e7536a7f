/*
 * Two image kinds, each with an int code from toInt and a display name from toString.
 */
package com.quavazo.mynews360.logic;

public enum ImageType
{
	IMAGE(0), TEAM_LOGO(1);

	private int	mType;

	ImageType(int type)
	{
		mType = type;
	}

	public int toInt()
	{
		return mType;
	}

	@Override
	public String toString()
	{
		switch (this)
		{
			case IMAGE:
				return "Image"; //$NON-NLS-1$
			case TEAM_LOGO:
				return "TeamLogo"; //$NON-NLS-1$
			default:
				break;
		}

		return ""; //$NON-NLS-1$
	}
}
