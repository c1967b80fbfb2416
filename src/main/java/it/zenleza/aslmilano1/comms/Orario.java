/*
 * Models a weekly opening schedule with date-range overrides and answers whether a place is open
 * at a given moment. readOrario parses an orario element, through readOrarioGiornaliero and
 * readOraOraio, either into the seven base days or into a new OrarioAlternativo when it lists
 * periods. getOrarioAt picks the base or overriding day and rebuilds its shifts on the requested
 * date with fixTurno. The query methods and isOpenAt all work on that rebuilt day, with days
 * indexed 0 to 6 from Monday.
 */
package it.zenleza.aslmilano1.comms;

import it.zenleza.android.utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Orario
{
	public static class Turno
	{
		public LocalDateTime dal = null;	
		public LocalDateTime al = null;
	}
	
	/**
	 * Holds up to three shifts of one day; a null shift means there is nothing in that slot.
	 */
	public static class OrarioGiornaliero
	{
		public Turno mattina = null;
		public Turno pomeriggio = null;
		public Turno notturno = null;
		
		public boolean isOrarioContinuato()
		{
			if (this == null || pomeriggio == null || mattina == null)
				return false;
			// True when the afternoon begins exactly where the morning ends, e.g. 08:00-13:00
			// followed by 13:00-18:00.
			Boolean res = true;
			res = res && pomeriggio.dal.equals(mattina.al);
			return res;
		}
		
		public boolean isNotturno()
		{
			if (this == null || notturno == null)
				return false;
			else
				return true;
		}
		
		public boolean is24Ore()
		{
			if (this == null || notturno == null || pomeriggio == null || mattina == null)
				return false;
			Boolean res = true;
			// Each shift must start where the one before it ends, and the night shift must close
			// on the morning start.
			res = res & mattina.dal.equals(notturno.al);
			res = res & pomeriggio.dal.equals(mattina.al);
			res = res & notturno.dal.equals(pomeriggio.al);
			return res;
		}
	}
	
	public static class Periodo
	{
		public LocalDateTime dal;
		public LocalDateTime al;
	}

	/**
	 * Overrides the base days for every date inside its periods; tipo labels it for
	 * getPeriodiPerTipo.
	 */
	public static class OrarioAlternativo
	{
		public String tipo;
		public List<Periodo> periodi = new ArrayList<Periodo>();
		public OrarioGiornaliero[] orari = new OrarioGiornaliero[7];
		
		/**
		 * Every slot starts as an empty day, so a day left out of the XML reads as having no
		 * shifts.
		 */
		public OrarioAlternativo()
		{
			for (int i = 0 ; i < 7 ; i++)
			{
				orari[i] = new OrarioGiornaliero();
			}
		}
	}
	
	
	
	public OrarioGiornaliero[] orari;
	public List<OrarioAlternativo> orariAlternativi;
	
	public Orario()
	{
		orari = new OrarioGiornaliero[7];
		orariAlternativi = new ArrayList<OrarioAlternativo>();
		for (int i = 0 ; i < orari.length ; i++)
		{
			orari[i] = new OrarioGiornaliero();
		}
	}
	
	public boolean isOrarioContinuato(LocalDateTime checkTime)
	{
		boolean result = false;
		Orario.OrarioGiornaliero realOrario = getOrarioAt(checkTime);
		if (realOrario == null || realOrario.pomeriggio == null || realOrario.mattina == null)
		{
			result = false;
		}
		else
		{
			Boolean res = true;
			res = res && realOrario.pomeriggio.dal.equals(realOrario.mattina.al);
			result = res;
		}
		return result;
	}
	
	public boolean isNotturno(LocalDateTime checkTime)
	{
		boolean result = false;
		Orario.OrarioGiornaliero realOrario = getOrarioAt(checkTime);
		if (realOrario == null || realOrario.notturno == null)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public boolean is24Ore(LocalDateTime checkTime)
	{
		boolean result = false;
		Orario.OrarioGiornaliero realOrario = getOrarioAt(checkTime);
		if (realOrario == null || realOrario.notturno == null || realOrario.pomeriggio == null || realOrario.mattina == null)
		{
			result = false;
		}
		else
		{
			Boolean res = true;
			// After fixTurno the night shift ends on the next day, so it is compared with the
			// morning start moved 24 hours ahead. For example, 08-14, 14-20 and 20-08 give 08:00
			// of the next day on both sides.
			res = res & realOrario.mattina.dal.plusHours(24).equals(realOrario.notturno.al);
			res = res & realOrario.pomeriggio.dal.equals(realOrario.mattina.al);
			res = res & realOrario.notturno.dal.equals(realOrario.pomeriggio.al);
			result = res;
		}
		return result;
	}

	/**
	 * Collects, in list order, the periods of every alternative whose tipo equals the argument; an
	 * unmatched tipo gives an empty list.
	 */
	public List<Periodo> getPeriodiPerTipo(String tipo)
	{
		List<Periodo> periodi = new ArrayList<Periodo>();
		for (int i = 0 ; i < this.orariAlternativi.size() ; i++)
		{
			if (orariAlternativi.get(i).tipo.equals(tipo))
			{
				for (int j = 0 ; j < orariAlternativi.get(i).periodi.size() ; j++)
				{
					periodi.add(orariAlternativi.get(i).periodi.get(j));
				}
			}
		}
		return periodi;
	}

	/**
	 * Copies the shift's time of day onto the date of data. An end that is not after the start
	 * moves to the next day, so 20:00-08:00 on a Monday ends at 08:00 on Tuesday, and equal bounds
	 * give a full 24 hours. A null shift stays null.
	 */
	public static Turno fixTurno(Turno turno, LocalDateTime data)
	{
		Turno outTurno = new Turno();
		if (turno == null)
		{
			outTurno = null;
		}
		else
		{
			if (turno.dal != null)
			{
				outTurno.dal = new LocalDateTime(data.getYear(), data.getMonthOfYear(), data.getDayOfMonth(), turno.dal.getHourOfDay(), turno.dal.getMinuteOfHour(), turno.dal.getSecondOfMinute());
			}
			if (turno.al != null)
			{
				outTurno.al = new LocalDateTime(data.getYear(), data.getMonthOfYear(), data.getDayOfMonth(), turno.al.getHourOfDay(), turno.al.getMinuteOfHour(), turno.al.getSecondOfMinute());
				if (outTurno.dal != null)
				{
					if (outTurno.al.compareTo(outTurno.dal) <= 0)
					{
						outTurno.al = outTurno.al.plusHours(24);
					}
				}
			}
		}
		return outTurno;
	}

	public OrarioGiornaliero getOrarioAt(LocalDateTime checkTime)
	{
		// VERIFICO SE CI SONO ORARI MODIFICATI PER IL PERIODO SPECIFICATO
		LocalDateTime dateWithoutTime = utilities.getDateWithoutTime(checkTime);
		// Joda numbers Monday 1 through Sunday 7, which gives index 0 to 6.
		int iDay = dateWithoutTime.getDayOfWeek() - 1;
		OrarioGiornaliero realOrario = this.orari[iDay];
		// Periods are checked inclusively at both ends, and when several alternatives match, the
		// last one in the list wins.
		for (int i = 0 ; i < this.orariAlternativi.size() ; i++)
		{
			Orario.OrarioAlternativo alt = this.orariAlternativi.get(i);
			for (int j = 0 ; j < alt.periodi.size() ; j++)
			{
				if (dateWithoutTime.compareTo(alt.periodi.get(j).dal) >= 0 && dateWithoutTime.compareTo(alt.periodi.get(j).al) <= 0)
				{
					if (alt.orari[iDay] != null)
					{
						realOrario = alt.orari[iDay];
					}
				}
			}
		}
		// ALTERO GLI ORARI INDICATI IN MODO CHE CHE SIANO DIRETTAMENTE
		// VALIDI PER IL GIORNO DA VALUTARE
		if (realOrario != null)
		{
			OrarioGiornaliero tmp = new OrarioGiornaliero();
			tmp.mattina = fixTurno(realOrario.mattina, dateWithoutTime);
			tmp.pomeriggio = fixTurno(realOrario.pomeriggio, dateWithoutTime);
			tmp.notturno = fixTurno(realOrario.notturno, dateWithoutTime);
			realOrario = tmp;
		}
		return realOrario;
	}

	/**
	 * Shift bounds are inclusive, so the closing minute still counts as open. The night shift of
	 * the day before counts too, as it may end after midnight.
	 */
	public boolean isOpenAt(LocalDateTime checkTime)
	{
		boolean result = false;
		Orario.OrarioGiornaliero realOrario = getOrarioAt(checkTime);
		// For example, Monday's 22:00-06:00 shift becomes Monday 22:00 to Tuesday 06:00, so it
		// covers Tuesday 03:00.
		Orario.OrarioGiornaliero orarioPrecedente = getOrarioAt(checkTime.minusDays(1));
		if (realOrario != null)
		{
			if (realOrario.mattina != null && checkTime.compareTo(realOrario.mattina.dal) >= 0 && checkTime.compareTo(realOrario.mattina.al) <= 0)
			{
				result = true;
			}
			else if (realOrario.pomeriggio != null && checkTime.compareTo(realOrario.pomeriggio.dal) >= 0 && checkTime.compareTo(realOrario.pomeriggio.al) <= 0)
			{
				result = true;
			}
			else if (realOrario.notturno != null && checkTime.compareTo(realOrario.notturno.dal) >= 0 && checkTime.compareTo(realOrario.notturno.al) <= 0)
			{
				result = true;
			}
		}
		if (orarioPrecedente != null && orarioPrecedente.notturno != null && checkTime.compareTo(orarioPrecedente.notturno.dal) >= 0 && checkTime.compareTo(orarioPrecedente.notturno.al) <= 0)
		{
			result = true;
		}
		return result;
	}

	protected boolean readOrario(XmlPullParser p) throws IOException, XmlPullParserException
	{
		// Everything read goes into this temporary object first, so an invalid element changes
		// neither the base days nor the alternatives.
		OrarioAlternativo tmpOrario = new OrarioAlternativo();	
		Boolean orarioValido = true;
		// Must be called on the orario start tag; it returns with the parser on the matching end
		// tag.
		p.require(XmlPullParser.START_TAG, null, "orario");
		String attrVal = utilities.readAttribute("tipo", p);
		if (attrVal != null)
		{
			tmpOrario.tipo = attrVal;
		}
		while (p.next() != XmlPullParser.END_TAG) 
		{
			if (p.getEventType() != XmlPullParser.START_TAG) 
			{
				continue;
			}
			String name = p.getName();
			// Only the attributes are read here; the element itself falls through to the skip
			// below, which consumes it.
			if (name.equals("periodo"))
			{
				Periodo pp = new Periodo();
				attrVal = utilities.readAttribute("dal", p);
				if (attrVal != null)
				{
					pp.dal = utilities.readDate(attrVal);
					if (pp.dal == null)
					{
						orarioValido = false;
					}
				}
				attrVal = utilities.readAttribute("al", p);
				if (attrVal != null)
				{
					pp.al = utilities.readDate(attrVal);
					if (pp.al == null)
					{
						orarioValido = false;
					}
				}
				// A period missing either date, or with a date readDate cannot parse, marks the
				// whole schedule invalid, but parsing still goes on to the end tag.
				if (pp.dal == null || pp.al == null)
				{
					orarioValido = false;
				}
				tmpOrario.periodi.add(pp);
			}
			if (name.equals("giorni"))
			{
				String strGiorni = utilities.readAttribute("id", p);
				if (strGiorni == null)
				{
					orarioValido = false;					
				}
				// The id lists days separated by semicolons, e.g. "1;3;5" for Monday, Wednesday
				// and Friday, and all listed days share the same OrarioGiornaliero instance.
				String[] xGiorni = strGiorni == null ? new String[0] : strGiorni.split(";");
				OrarioGiornaliero orario = readOrarioGiornaliero(p);
				for (int i = 0 ; i < xGiorni.length ; i++)
				{
					int iGiorno = 0;
					try
					{
						iGiorno = Integer.parseInt(xGiorni[i]);
					}
					catch (Exception ex)
					{
						orarioValido = false;
					}
					if (iGiorno < 1 || iGiorno > 7)
					{
						orarioValido = false;
					}
					else
					{
						tmpOrario.orari[iGiorno - 1] = orario;
					}
				}
				// readOrarioGiornaliero has already consumed the giorni element, so it must not be
				// skipped again.
				continue;
			}
			utilities.skip(p);
			continue; 
		}
		p.require(XmlPullParser.END_TAG, null, "orario");
		
		if (!orarioValido)
			return false;
		
		// Without periods, the parsed week replaces all seven base days, including days not
		// listed, which become days without shifts. With periods, it is added as an override.
		if (tmpOrario.periodi.size() == 0)
		{
			for (int i = 0 ; i < tmpOrario.orari.length ; i++)
			{
				orari[i] = tmpOrario.orari[i];
			}
		}
		else
		{
			orariAlternativi.add(tmpOrario);
		}
		return true;
	}
	
	/**
	 * Reads the shifts of whatever element the parser is on from its mattino, pomeriggio and
	 * notturno children; a missing or incomplete child leaves that shift null.
	 */
	protected static OrarioGiornaliero readOrarioGiornaliero(XmlPullParser p) throws IOException, XmlPullParserException
	{
		OrarioGiornaliero x = new OrarioGiornaliero();
		String nodename = p.getName();
		p.require(XmlPullParser.START_TAG, null, nodename);
		while (p.next() != XmlPullParser.END_TAG) 
		{
			if (p.getEventType() != XmlPullParser.START_TAG) 
			{
				continue;
			}
			String name = p.getName();
			if (name.equals("mattino"))
			{
				x.mattina = readOraOraio(p);
				continue;
			}
			if (name.equals("pomeriggio"))
			{
				x.pomeriggio = readOraOraio(p);
				continue;
			}
			if (name.equals("notturno"))
			{
				x.notturno = readOraOraio(p);
				continue;
			}
			utilities.skip(p);
			continue; 
		}
		p.require(XmlPullParser.END_TAG, null, nodename);
		return x;
	}
	
	/**
	 * A blank dalle or a "-" alle leaves that bound unset, and a shift without both bounds is
	 * returned as null, so the slot counts as having no shift.
	 */
	protected static Turno readOraOraio(XmlPullParser p) throws IOException, XmlPullParserException
	{
		Turno turno = new Turno();
		String nodename = p.getName();
		p.require(XmlPullParser.START_TAG, null, nodename);
		while (p.next() != XmlPullParser.END_TAG) 
		{
			if (p.getEventType() != XmlPullParser.START_TAG) 
			{
				continue;
			}
			String name = p.getName();
			if (name.equals("dalle"))
			{
				String strOra = utilities.readSimpleTextNode(p).trim();
				if (strOra.equals(""))
				{
					turno.dal = null;
				}
				else
				{
					turno.dal = utilities.leggiOra(strOra);
				}
				continue;
			}
			if (name.equals("alle"))
			{
				String strOra = utilities.readSimpleTextNode(p).trim();
				if (strOra.equals("-"))
				{
					turno.al = null;
				}
				else
				{
					turno.al = utilities.leggiOra(strOra);
				}
				continue;
			}
			utilities.skip(p);
			continue; 
		}
		if (turno.al == null || turno.dal == null)
		{
			turno = null;
		}
		return turno;
	}
}
