package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.RequestType;
import com.tellalix.chipdnamobile.OfflineQueueEntry.OfflineRequestState;
import com.tellalix.chipdnamobile.OfflineRequest.OfflineRequestType;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.CompletionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

class OfflineQueueProcessor
{
	/**
	 * One monitor shared by every instance: acquireLock waits on it and releaseLock wakes all
	 * waiters.
	 */
	private static Object LOCK = new Object();
	private Random random = new Random();
	private String lockedUserRef = null;
	private long baseDelayMs;
	private long jitterMs;
	private long maxDelayMs;
	private Timer timer = new Timer();
	private boolean stopped = false;
	private long nextDelayMs;
	private int consecutiveFailures = 0;		
	
	/**
	 * Create offline processor using specified properties.
	 * @param baseDelay the offline base quality-of-service delay
	 * @param maxDelay the offline maximum quality-of-service delay
	 * @param jitter the offline jitter quality-of-service value
	 */
	OfflineQueueProcessor(int baseDelay, int maxDelay, int jitter)
	{
		// Settings arrive in seconds and are held in milliseconds, e.g. baseDelay 30 becomes 30000
		// ms.
		nextDelayMs = baseDelayMs = baseDelay * 1000;
		maxDelayMs = maxDelay * 1000;
		jitterMs = jitter * 1000;
		// This computes the first delay and also schedules the first queue run, so processing
		// starts as soon as the processor is built.
		recalculateDelay();
	}
	
	/**
	 * Stop processing.
	 */
	void stop()
	{
		// The flag stops a run that is already queued or in progress from scheduling another.
		// processOfflineQueue checks it at entry and before rescheduling.
		timer.cancel();
		stopped = true;
	}
	
	/**
	 * Build close transaction request based on the specified entry and response.
	 * @param register the source transaction register entry
	 * @param record the offline queue entry record
	 * @param response the request response
	 * @return the close transaction request, or null if it could not be built
	 */
	OfflineQueueEntry buildCloseRequest(TransactionRegisterEntry register, OfflineQueueEntry record, RequestResponse response)
	{
		// The close entry starts Pending with request type Conf, so the next queue pass sends it
		// like any other queued request.
		OfflineQueueEntry closeEntry = new OfflineQueueEntry();
		closeEntry.setDateAndTime(DateUtils2.formatUtc(new Date()));
		closeEntry.setState(OfflineRequestState.Pending);
		closeEntry.setRequestType(OfflineRequestType.Conf);
		closeEntry.setResponseCode(record.getResponseCode());
		closeEntry.setRetryCount(record.getRetryCount());
		closeEntry.setDescription(record.getDescription());
		closeEntry.setLastAttemptTime(register.getRegisteredAt());

		String userReference = record.getUserReference();
		String strReceipt = register.getGratuity();
		long receipt = 0;
		// A null receipt or a receipt of "0" leaves receipt at 0. Any other value must parse as a
		// long, or NumberFormatException escapes this method.
		if (strReceipt != null && strReceipt.trim().equalsIgnoreCase("0") == false)
			receipt = Long.parseLong(strReceipt);
		
		String updated;
		try
		{
			// The same receipt value is added to the amount and then written as the tip of the
			// confirmation message.
			String amountValue = CardDataUtils.addToAmount(register.getAmount(), receipt);
			updated = CardEaseXmlProcessor.updateAmount(userReference, amountValue);
			updated = CardEaseXmlProcessor.updateTip(updated, String.valueOf(receipt));
			updated = CardEaseXmlProcessor.updateMessageType(updated, RequestType.Conf);
			updated = CardEaseXmlProcessor.updateCardEaseReference(updated, response.getCardEaseReference());
		}
		catch (TransactionException tex)
		{
			// A failed rewrite returns null instead of throwing. The caller then leaves the flag
			// set and marks the register entry processed.
			Timber.w(tex);
			return null;
		}
		
		// An empty rewritten message is treated like a failure, so no close entry with an empty
		// user reference is queued.
		if (updated == null || updated.length() == 0)
			return null;
		
		closeEntry.setUserReference(updated);
		return closeEntry;
	}
	
	/**
	 * Schedule offline queue processing based on the calculated delay.
	 */
	private void scheduleNext()
	{
		Timber.i("Schedule processing queue: " + nextDelayMs);
		// Only one run is pending at a time: every run ends in recalculateDelay, which schedules
		// the next one.
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					processOfflineQueue();
				}
				catch (Exception ex)
				{
					// The exception is logged and not rethrown. With java.util.Timer, an
					// exception escaping run ends the timer thread, so no later run would happen.
					Timber.wtf(ex);
				}
			}
		}, nextDelayMs);
	}

	/**
	 * Process offline queue looking for not complete or waiting for processing transactions.
	 */
	private void processOfflineQueue()
	{
		if (stopped)
			return;
		
		Timber.i("Offline processing started");
		try
		{
			// A failed queue read returns early, but the finally block still reschedules, so one
			// failure does not end polling.
			PropertyStore store = PropertyStore.getInstance();
			List<OfflineQueueEntry> entries;
			try
			{
				entries = store.getOfflineQueueEntries(OfflineRequestState.Pending);
			}
			catch (ChipDnaMobileException ex)
			{
				Timber.w(ex, "Failed to retrieve offline queue");
				return;
			}
			
			if (entries.size() <= 0)
			{
				Timber.i("No requests pending");
			}
			else
			{
				// Create separate queues for void requests, financial transactions, and device events.
				List<OfflineQueueEntry> voidQueue = new ArrayList<OfflineQueueEntry>();
				List<OfflineQueueEntry> transactionQueue = new ArrayList<OfflineQueueEntry>();
				List<OfflineQueueEntry> deviceEventQueue = new ArrayList<OfflineQueueEntry>();
				
				// Request types other than RecoveryVoid and DeviceEvent all go to the transaction
				// group.
				for (OfflineQueueEntry entry : entries)
				{
					if (entry.getRequestType() == OfflineRequestType.RecoveryVoid)
						voidQueue.add(entry);
					else if (entry.getRequestType() == OfflineRequestType.DeviceEvent)
						deviceEventQueue.add(entry);
					else 
						transactionQueue.add(entry);					
				}
	
				Timber.i("Processing requests: k=%d:t=%d:d=%d", voidQueue.size(), transactionQueue.size(), deviceEventQueue.size());
				
				// Sort groups by date.
				Collections.sort(voidQueue);
				// Each group is sorted oldest first by compareTo, which compares the timestamp
				// strings.
				Collections.sort(transactionQueue);
				Collections.sort(deviceEventQueue);
				
				// Add groups to one list.
				List<OfflineQueueEntry> processingList = new ArrayList<OfflineQueueEntry>();
				// The processing order is all recovery voids, then transactions, then device
				// events.
				processingList.addAll(voidQueue);
				processingList.addAll(transactionQueue);
				processingList.addAll(deviceEventQueue);
				
				try
				{
					processRequests(processingList);
				}
				catch (ChipDnaMobileException ex)
				{
					Timber.w(ex);
				}
			}
			Timber.i("Processing complete");
		}
		finally
		{
			// Regardless of success at this point the next process needs scheduling.
			if (stopped == false)
				recalculateDelay();
		}
	}
	
	/**
	 * Process requests from the specified offline queue.
	 * @param processingList the offline queue processing list
	 * @throws ChipDnaMobileException thrown in case of failure
	 */
	private void processRequests(List<OfflineQueueEntry> processingList) throws ChipDnaMobileException
	{
		PropertyStore store = PropertyStore.getInstance();
		CardEaseXmlProcessor processor = new CardEaseXmlProcessor();
		
		String userRef;
		RequestResponse response;
		boolean continueProcessing = true;
		boolean success = true;
		
		// The loop ends when stop is called, when the gateway is unreachable, or when the list is
		// drained. Entries left over wait for the next run.
		while (stopped == false && continueProcessing && processingList.size() > 0)
		{
			try
			{
				// The entry is taken off the front before any check, so each `continue` below
				// skips it until the next run.
				OfflineQueueEntry record = processingList.remove(0);
				userRef = record.getDescription();
				
				try
				{
					Timber.i("Pre-Acquire lock for [" + userRef + "]");
					// The lock is taken before any state is read, so a foreground transaction on
					// the same reference is not changed at the same time. The finally below
					// releases it on every path, including `continue`.
					acquireLock(userRef); // Any chance of a transaction in progress trying to update this transaction at the moment...
					Timber.i("Post-Acquire lock for [" + userRef + "]");
					
					if (record.getRequestType() != OfflineRequestType.DeviceEvent
							&& record.getRequestType() != OfflineRequestType.RecoveryVoid)
					{
						// An entry is skipped as withdrawn only when its register entry exists but
						// no longer references a queued request.
						TransactionRegisterEntry te = store.getTransactionRegisterEntry(record.getDescription());
						if (te == null || te.getOfflineQueueEntry() != null)
						{
							// No register entry, or the register entry still references a queued request: carry on.
						}
						else
						{
							Timber.i("Offline request removed while waiting [user ref = %s]", record.getDescription());
							continue;
						}
					}
					
					// Entries without a user reference are failed or removed.
					if (record.getUserReference() == null || record.getUserReference().length() == 0)
					{
						// Transaction requests are kept as Failed so they can be reported.
						// Recovery voids and device events are deleted instead.
						if (record.getRequestType() != OfflineRequestType.RecoveryVoid && record.getRequestType() != OfflineRequestType.DeviceEvent)
						{
							try
							{
								List<String> tags = record.getTags();
								if (tags == null)
									tags = new ArrayList<String>();
								tags.add(TransactionErrorCode.ServerRequestError.getErrorString());
								record.setTags(tags);
								record.setState(OfflineRequestState.Failed);
								store.updateOfflineQueueEntry(record);
								Timber.i("Empty request marked as 'Failed' [type = %s] [user ref = %s]:: ", String.valueOf(record.getRequestType()), record.getDescription());
							}
							catch (Exception ex)
							{
								Timber.w(ex, "Error while marking request as 'Failed' [user ref = %s]:: ", record.getDescription());
							}
						}
						else
						{
							store.deleteOfflineQueueEntry(record);
							Timber.i("Removed empty request [type = %s] [user ref = %s]:: ", String.valueOf(record.getRequestType()), record.getDescription());
						}
						continue;
					}
					else if (DateUtils2.isOfflineEntryExpired(record))
					{
						Timber.i("Request expired: %s - %s", record.getDescription(), record.getDateAndTime());
						if (record.getRequestType() != OfflineRequestType.RecoveryVoid && record.getRequestType() != OfflineRequestType.DeviceEvent)
						{
							try
							{
								List<String> tags = record.getTags();
								if (tags == null)
									tags = new ArrayList<String>();
								tags.add(TransactionErrorCode.OfflineRequestTooOld.getErrorString());
								record.setTags(tags);
								record.setState(OfflineRequestState.Failed);
								store.updateOfflineQueueEntry(record);
							}
							catch (Exception ex)
							{
								Timber.w(ex, String.format("Error while marking request as 'Expired' [user ref = %s] [type = %s]", record.getDescription(), String.valueOf(record.getRequestType())), ex);
							}
						}
						else
						{
							try
							{
								store.deleteOfflineQueueEntry(record);
							}
							catch (Exception ex)
							{
								Timber.w(ex, String.format("Error while deleting 'Expired' item [type = %s]", String.valueOf(record.getRequestType())), ex);
							}
						}
						continue;
					}
						
					// The retry check is based on the last attempt time, which the Declined branch
					// refreshes after each attempt.
					if (!DateUtils2.isOfflineEntryRetryExpired(record))
					{
						// The entry has been attempted recently.
						Timber.i("Request tried recently: %s - %s", record.getDescription(), record.getAmount());
						continue;
					}
					
					if (record.getRequestType() == OfflineRequestType.DeviceEvent)
					{
						// Special handler for device events...
						response = processor.sendQueuedEntry(record);
					}
					else
					{
						// Process offline requests.
						response = processor.retryQueuedEntry(record);
					}
					
					// Outcomes.
					switch (response.getOnlineResult())
					{
						// If we can't reach the gateway then we can't process anything.
						case Empty :
						{
							Timber.i("Request failed to go online: %s", record.getDescription());
							
							// If the failure has been due to communication issues then increase the back-off.
							List<AbstractChipDnaMobileErrorCode> errorCodes = response.getErrorCodes();
							for (AbstractChipDnaMobileErrorCode code : errorCodes)
							{
								if (code == TransactionErrorCode.ServerCommunicationError)
								{
									// Only a ServerCommunicationError raises the back-off count.
									// Any other unreachable cause leaves the count unchanged but
									// still stops this run.
									++consecutiveFailures;
									break;
								}
							}
							
							// Nothing more can be sent while the gateway cannot be reached, so the
							// rest of the list waits for the next scheduled run.
							continueProcessing = false;
						}
						break;
						
						// Process response.
						case Declined :
						case VoiceReferralRequired :
						{
							Timber.i("Request declined: %s", record.getDescription());
							
							// A gateway reply, even a decline, shows the link works, so the
							// back-off count resets.
							consecutiveFailures = 0;
							
							boolean toDelete = false;
							
							// Conf requests reported as not allowed and voids already voided are removed from the queue.
							toDelete = (record.getRequestType() == OfflineRequestType.Conf && DateUtils2.hasNotAllowed(response)) ||
									((record.getRequestType() == OfflineRequestType.RecoveryVoid || record.getRequestType() == OfflineRequestType.Void) && DateUtils2.hasAlreadyVoided(response));
										
							if (toDelete)
							{
								store.deleteOfflineQueueEntry(record);
							}
							else
							{
								// The tags are replaced with the latest error strings, and the
								// entry stays Pending for a later retry.
								List<String> errorCodes = new ArrayList<String>();
								for (AbstractChipDnaMobileErrorCode errorCode : response.getErrorCodes())
									errorCodes.add(errorCode.getErrorString());
								record.setTags(errorCodes);
								record.setAmount(DateUtils2.formatUtc(new Date())); // A kind of change-tick, well actually next-try tick.
								store.updateOfflineQueueEntry(record);
							}
						}
						break;
						
						// Process response.
						case Approved :
						case PartialApproval :
						{
							// Request has been processed and no need to repeat.
							Timber.i("Request approved: %s", record.getDescription());
							
							consecutiveFailures = 0;
							
							try
							{
								store.deleteOfflineQueueEntry(record);
							}
							catch (ChipDnaMobileException ex)
							{
								// Failing to delete the record is a serious problem in terms of data validity.
								String typeName = String.valueOf(record.getRequestType());
								Timber.w(ex, String.format("Error removing processed offline request [user ref = %s] [type = %s]", record.getDescription(), typeName), ex);
								// If the delete fails, the entry is marked Failed. This keeps an
								// approved request from being sent again while it stays Pending.
								success = false;
							}
							
							if (success == false)
							{
								record.addTags(ChipDnaMobileErrorCode.FailedToWrite.getErrorString());
								record.setState(OfflineRequestState.Failed);
								try
								{
									store.updateOfflineQueueEntry(record);
								}
								catch (ChipDnaMobileException ex)
								{
									Timber.w(ex, String.format("Error marking offline request as 'Failed' [user ref = %s] [type = %s]", record.getDescription(), String.valueOf(record.getRequestType())), ex);
								}
							}
							
							// Only set complete when all of the processing has taken place.
							if (record.getRequestType() != OfflineRequestType.DeviceEvent
									&& record.getRequestType() != OfflineRequestType.RecoveryVoid)
							{
								TransactionRegisterEntry te = store.getTransactionRegisterEntry(record.getDescription());
								if (te != null) // The register entry may no longer exist.
								{
									// The queued-request link is cleared even when a close request
									// is set below, because setOfflineQueueEntry replaces it.
									te.setOfflineQueueEntry(null);
									if (record.getRequestType() == OfflineRequestType.Offline
											|| record.getRequestType() == OfflineRequestType.DeferredAuth
											|| record.getRequestType() == OfflineRequestType.VoiceReferral)
									{
										if (te.getDetails() != null)
										{
											te.getDetails().setCardEaseReference(response.getCardEaseReference());
											te.getDetails().setPar(response.getPar());
										}
									}
									
									if ((record.getRequestType() == OfflineRequestType.DeferredAuth
											|| record.getRequestType() == OfflineRequestType.Refund
											|| record.getRequestType() == OfflineRequestType.Offline)
											&& te.getDetails() != null)
									{
										// Like the block above, this applies only when
										// details exist.
										te.getDetails().setTransactionId(response.getTransactionId());
										if (response.getExtendedProperties() != null && response.getExtendedProperties().size() > 0)
										{
											for (ExtendedProperty prop : response.getExtendedProperties())
											{
												if (prop.getName().equals("gw-customer-vault-id"))
												{
													te.getDetails().setCustomerVaultId(prop.getValue());
												}
											}
										}
									}
									
									// A flagged entry gets a Conf close request instead of being
									// marked complete, so completion waits for that request to be
									// processed.
									if (te.isFlagged())
									{
										Timber.i("Adding close transaction request");
										OfflineQueueEntry close = buildCloseRequest(te, record, response);
										if (close != null)
										{
											te.setOfflineQueueEntry(close);
											te.setFlagged(false); // Now its in the queue no need to see the flag.
										}
										else
										{
											Timber.w("Failed to build close transaction request [user ref = %s]", record.getDescription());
											te.setCompletionState(CompletionState.RequestProcessed);
											te.setCompletionReceipt(DateUtils2.formatUtc(new Date()));
										}
									}
									else
									{
										te.setCompletionState(CompletionState.RequestProcessed);
										te.setCompletionReceipt(DateUtils2.formatUtc(new Date()));
									}
									
									// Register changes are saved only when a register entry
									// exists. Device events and recovery voids never touch the
									// register.
									store.updateTransactionRegisterEntry(te);
								}							
							}
						}
						break;
					}
				}
				finally
				{
					Timber.i("Pre-Release lock for [" + userRef + "]");
					releaseLock(userRef);
					Timber.i("Post-Release lock for [" + userRef + "]");
				}
			}
			catch (ChipDnaMobileException ex)
			{
				// Carry on with the next request.
				Timber.w(ex, "Error processing offline request.");
			}
			// This resets success for the next entry, so a delete failure on one entry does not
			// mark later entries Failed.
			success = true;
		}
	}
	
	/**
	 * Special lock for each transaction. Only needed to prevent the offline processing thread
	 * Doing anything with a transaction that the foreground thread is working on.
	 * Or to prevent simultaneous processing of different requests for the same usrRef.
	 * @param userRef value for locking
	 */
	public void acquireLock(String userRef)
	{
		synchronized (LOCK)
		{
			while (lockedUserRef != null)
			{
				// Wait until the held reference is released, whichever reference it is.
				try
				{
					LOCK.wait();
				}
				catch (InterruptedException ex)
				{
					Timber.w(ex, "User reference lock interrupted");
				}
			}
			
			// The lock is taken only once no reference is held.
			lockedUserRef = userRef;
		}
	}
	
	/**
	 * Release lock to proceed with other operations.
	 * @param userRef value for un-locking
	 */
	public void releaseLock(String userRef)
	{
		synchronized (LOCK)
		{
			if (lockedUserRef != null)
			{
				// Only release and notify if this is the same lock that was acquired.
				if (lockedUserRef.equalsIgnoreCase(userRef))
				{
					lockedUserRef = null;
					LOCK.notifyAll();
				}
			}
		}
	}
	
	/**
	 * Re-calculate the time delay to begin the next queue processing.
	 */
	private void recalculateDelay()
	{
		try
		{
			long scaler;
			// Zero or one failure gives the base delay. From two failures the delay grows in steps
			// of one base delay, e.g. 3 failures and a 10 s base give 30 s plus jitter.
			if (consecutiveFailures > 1)
				scaler = consecutiveFailures;
			else
				scaler = 1;
			
			// Jitter used to vary pattern of requests during period of reduced network bandwidth.
			long jitterOffset = 0;			
			if (jitterMs > 0)
				jitterOffset = (long) (random.nextDouble() * jitterMs);			
			long delay = (baseDelayMs * scaler) + jitterOffset;
			
			// Some jitter applied to max qos time.
			if (delay > maxDelayMs)
			{
				long jitter = (long) (random.nextDouble() * jitterMs);
				if (jitter > maxDelayMs)
					jitter = 0; 			
				// Above the cap, the delay is pulled below the maximum by up to one jitter, e.g. a
				// 60 s maximum and 5 s jitter gives 55–60 s. A jitter larger than the maximum
				// falls back to exactly the maximum.
				delay = maxDelayMs - jitter;					
			}				
			
			nextDelayMs = delay;
		}
		catch (Exception ex)
		{
			Timber.w(ex, "Error processing queue frequency" + ex.getMessage());
			// Dont barf if an exception happens here.
			consecutiveFailures = 0;
			// The fallback is the base delay plus jitter, with the failure count reset.
			nextDelayMs = baseDelayMs + (long) (random.nextDouble() * jitterMs);
			// Allow to fall through to schedule.
		}
		finally
		{
			// Scheduling runs in finally, so the next run is queued even if the calculation
			// throws.
			scheduleNext();
		}
	}
	
	/**
	 * Get request queue status.
	 * @return the request queue status
	 * @throws ChipDnaMobileException in case of failure
	 */
	RequestQueueStatus getQueueStatus() throws ChipDnaMobileException
	{
		RequestQueueStatus status = new RequestQueueStatus();
		
		ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
		status.setPendingRequestsValueLimit(properties.getOfflineAmountLimit());
		status.setPendingRequestsStorageLimit(properties.getOfflineStoredRequestsLimit());
		
		PropertyStore store = PropertyStore.getInstance();		
		status.setTotalNumberOfPendingRequests(store.countOfflineQueueEntries(OfflineRequestState.Pending));
		status.setTotalNumberOfFailedRequests(store.countOfflineQueueEntries(OfflineRequestState.Failed));
		status.setTotalPendingValueStored(store.getPendingAmountTotal(OfflineRequestState.Pending));
		status.setTotalFailedValueStored(store.getPendingAmountTotal(OfflineRequestState.Failed));
		status.setDateTimeOfOldestStoredRequest(store.getOldestPendingDateTime());
		status.setDateTimeFormat("dd/MM/yyyy HH:mm:ss");
		status.setPendingRequestVolumesByRequestType(store.getRegisterCountsByType(OfflineRequestState.Pending));
		status.setPendingRequestTotalsByRequestType(store.getRegisterTotalsByType(OfflineRequestState.Pending));
		
		// Expose the references of requests in the failed queue.
		List<OfflineQueueEntry> failed = store.getOfflineQueueEntries(OfflineRequestState.Failed);
		if (failed != null && failed.size() > 0)
		{
			// Failed recovery voids and device events are left out of the reported references.
			List<String> failedFiltered = new ArrayList<String>(); // Because we aren't exposing Device events and Void Recovery posts.
			for (OfflineQueueEntry entry : failed)
			{
				if (entry.getRequestType() != OfflineRequestType.RecoveryVoid && entry.getRequestType() != OfflineRequestType.DeviceEvent)
					failedFiltered.add(entry.getDescription());
			}			
			// The failed list is set only when at least one failed entry exists. It may be empty
			// after filtering.
			status.setFailedOfflineRequests(failedFiltered);
		}
		
		return status;
	}
}
