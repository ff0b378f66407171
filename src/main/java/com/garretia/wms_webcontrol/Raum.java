package com.garretia.wms_webcontrol;

import java.util.ArrayList;
import java.util.List;

/*--------------------------------------------------------------------------------------------------------------------*\
|Beschreibung:          Datenklasse fuer einen Raum                                                                    |
\*--------------------------------------------------------------------------------------------------------------------*/
public class Raum
{
	private final String s_name;
	private final List<Kanal> kanal = new ArrayList<>();

	public Raum(String name)
	{
		s_name = name;
	}

	//Getter
	public String getName() {return s_name;}

	/*--------------------------------------------------------------------------------------------------------------------*\
	|Methoden zum Zugriff auf die Kanalliste innerhalb des Raums                                                        |
	\*--------------------------------------------------------------------------------------------------------------------*/
	public Kanal getKanalAtIndex(int index)
	{
		// Only an index past the end gives null; a negative index reaches List.get and throws.
		if (index >= kanal.size())
		{
			return null;
		}

		return kanal.get(index);
	}

	public void addKanal(Kanal pKanal)
	{
		kanal.add(pKanal);
	}

	//zaehlt die Kanaele bis zum ersten Kanal ohne Namen
	public int getKanalCount()
	{
		int i;

		for(i=0; i<kanal.size() && !kanal.get (i).getName ().isEmpty(); i++)
		{
			//does nothing
		}
		return i;
	}
}
