/*
 * Holds the sort and paging settings that retrieveContactListFiltered receives with a query: the
 * name field to sort on, the direction, a count and an offset. A new filter sorts by given name in
 * ascending order, with count and offset both 0. The setters store any value, null included,
 * without checks.
 */
package com.dortatra.wcl;

public class NABFilter
{
	protected SortFilterOrder m_sortFilterOrder;
	
	protected SortFilterType m_sortFilterType;
	protected long m_count;
	protected long m_offset;

	public enum SortFilterOrder
	{
		SORT_ORDER_ASC, SORT_ORDER_DESC;

		/**
		 * Index 0 or 1 maps to the constant in declaration order; anything else returns null.
		 */
		private static SortFilterOrder fromInt(int i)
		{
			SortFilterOrder ret;
			switch (i)
			{
			case 0:
				ret = SortFilterOrder.SORT_ORDER_ASC;
				break;
			case 1:
				ret = SortFilterOrder.SORT_ORDER_DESC;
				break;
			default:
				ret = null;
				break;
			}
			return ret;
		}
	}

	public enum SortFilterType
	{
		SORT_TYPE_DISPLAYNAME, SORT_TYPE_GIVENNAME, SORT_TYPE_SURNAME;

		/**
		 * Same scheme as SortFilterOrder.fromInt: 0 to 2 follow declaration order, and other
		 * values give null.
		 */
		private static SortFilterType fromInt(int i)
		{
			SortFilterType ret;
			switch (i)
			{
			case 0:
				ret = SortFilterType.SORT_TYPE_DISPLAYNAME;
				break;
			case 1:
				ret = SortFilterType.SORT_TYPE_GIVENNAME;
				break;
			case 2:
				ret = SortFilterType.SORT_TYPE_SURNAME;
				break;
			default:
				ret = null;
				break;
			}
			return ret;
		}
	}

	public NABFilter()
	{
		m_sortFilterType = SortFilterType.SORT_TYPE_GIVENNAME;
		m_sortFilterOrder = SortFilterOrder.SORT_ORDER_ASC;
		m_count = 0L;
		m_offset = 0L;
	}

	public long getCount()
	{
		return m_count;
	}

	public long getOffset()
	{
		return m_offset;
	}

	public SortFilterOrder getSortFilterOrder()
	{
		return m_sortFilterOrder;
	}

	public SortFilterType getSortFilterType()
	{
		return m_sortFilterType;
	}

	public void setCount(long count)
	{
		m_count = count;
	}

	public void setOffset(long offset)
	{
		m_offset = offset;
	}

	public void setSortFilterOrder(SortFilterOrder sortFilterOrder)
	{
		m_sortFilterOrder = sortFilterOrder;
	}

	public void setSortFilterType(SortFilterType sortFilterType)
	{
		m_sortFilterType = sortFilterType;
	}

}
