/*
 * Mutable record of one queued offline request: id, timestamp string, amount, reference, state,
 * request type, response code, retry count, last attempt time, description and a tag list. Entries
 * order by comparing their dateAndTime strings lexicographically. That sort is chronological only
 * when every timestamp uses the same fixed-width, most-significant-first layout. Tags can be added
 * from a comma-separated string and read back joined with ", ".
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Comparable is raw, so compareTo casts its argument, and any object that is not an entry throws
 * ClassCastException.
 */
class OfflineQueueEntry implements Comparable
{
	/**
	 * Valid states for an Offline Queue Entry
	 */
	enum OfflineRequestState
	{
		Pending,
		Failed,
		Paused
	}

	private long id;
	private String dateAndTime;
	private String amount;
	private String userReference;
	private OfflineRequestState state;
	private OfflineRequest.OfflineRequestType requestType;
	private String responseCode;
	private int retryCount;
	private long lastAttemptTime;
	private String description;

	/**
	 * Starts as an empty list from the constructor. setTags may replace it with null, which
	 * getTagsAsString tolerates, but addTags then needs a non-null list.
	 */
	List<String> tags;

	OfflineQueueEntry()
	{
		tags = new ArrayList<String>();
	}

	@Override
	public int compareTo(Object another)
	{
		return compareDateAndTime((OfflineQueueEntry)another);
	}

	long getId()
	{
		return id;
	}

	void setId(long id)
	{
		this.id = id;
	}

	String getDateAndTime()
	{
		return dateAndTime;
	}

	void setDateAndTime(String dateAndTime)
	{
		this.dateAndTime = dateAndTime;
	}

	String getAmount()
	{
		return amount;
	}

	void setAmount(String amount)
	{
		this.amount = amount;
	}

	String getUserReference()
	{
		return userReference;
	}

	void setUserReference(String userReference)
	{
		this.userReference = userReference;
	}

	List<String> getTags()
	{
		return tags;
	}

	void setTags(List<String> tags)
	{
		this.tags = tags;
	}

	OfflineRequestState getState()
	{
		return state;
	}

	void setState(OfflineRequestState state)
	{
		this.state = state;
	}

	OfflineRequest.OfflineRequestType getRequestType()
	{
		return requestType;
	}

	void setRequestType(OfflineRequest.OfflineRequestType requestType)
	{
		this.requestType = requestType;
	}

	String getResponseCode()
	{
		return responseCode;
	}

	void setResponseCode(String responseCode)
	{
		this.responseCode = responseCode;
	}

	int getRetryCount()
	{
		return retryCount;
	}

	void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	long getLastAttemptTime()
	{
		return lastAttemptTime;
	}

	void setLastAttemptTime(long lastAttemptTime)
	{
		this.lastAttemptTime = lastAttemptTime;
	}

	String getDescription()
	{
		return description;
	}

	void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Get all tags associated with this Offline Queue Entry
	 *
	 * @return The tags as a comma separated string
	 */
	String getTagsAsString()
	{
		// Both a null list and an empty list give an empty string.
		if (tags == null || tags.isEmpty())
		{
			return "";
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			for (String tag : tags)
			{
				sb.append(tag);
				sb.append(", ");
			}
			// Drops the separator left after the last tag, so ["a","b"] builds "a, b, " and
			// returns "a, b".
			sb.setLength(sb.length() - 2);
			return sb.toString();
		}
	}

	// Add comma separated string of tags
	void addTags(String tags)
	{
		if (tags != null && tags.length() != 0)
		{
			// Splits on bare commas without trimming: "a, b,,c" yields "a", " b", "" and "c". The
			// empty piece is skipped but " b" keeps its leading space, so a string from
			// getTagsAsString does not read back unchanged.
			String[] splitTags = tags.split(",");
			for (String tag : splitTags)
			{
				if (tag.length() > 0)
				{
					this.tags.add(tag);
				}
			}
		}
	}

	// Compare based on Date and Time
	public int compareDateAndTime(OfflineQueueEntry another)
	{
		// Throws NullPointerException if either entry's dateAndTime is null.
		return dateAndTime.compareTo(another.dateAndTime);
	}
}
