/*
 * Stores survey emails and their recipients through pooled JDBC connections, and reads them back
 * as MailMessage objects ready to send. All SQL text is fetched from the string table once per
 * instance into final fields. listSurveys walks every stored message, attaches its recipients and
 * keeps only messages with at least one usable address. saveMessage and insertMessage create a
 * message row and return its new id, which addRecipients then uses to attach To and Cc rows.
 * removeAddress, updateAddress and updateMessage change single rows, and removeAddress deletes the
 * message once its last recipient is gone. Each method closes what it opened in finally and only
 * logs close failures.
 */
package app.survey.store;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailMessage;
import com.bridalix.survey.util.MailRecipient;
import com.bridalix.survey.util.MessageCreationException;
import com.bridalix.survey.database.SequenceManager;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import strings.StringTable;
import errors.SurveyException;

/** Handles email data I/O for surveys. */
public class SurveyMailStore implements DataAccess.MessageStore {

	/**
	 * Shared logger for all instances.
	 */
	protected static Logger logger = Logger.getLogger(StringTable.get(146747));

	/**
	 * Each SQL text below is resolved when an instance is built, so every method of one instance
	 * uses the same statements.
	 */
	private final String listSurveysSql = StringTable.get(149615);

	private final String selectRecipientsSql = StringTable.get(149672);

	private final String selectRecipientCountSql = StringTable.get(147903);

	private final String insertMessageSql = StringTable.get(149054);
	
	private final String insertRecipientSql = StringTable.get(148462);
	
	private final String deleteRecipientSql = StringTable.get(147823);
	
	private final String deleteMessageSql = StringTable.get(147976);
	
	private final String updateMessageSql = StringTable.get(146795);
	
	private final String updateAddressSql = StringTable.get(147389);

	/**
	 * Lists all the messages created for surveys.
	 * @return MailMessage[] An array of messages.
	 * @throws SurveyException Contains an exception message
	 *         if the list cannot be returned.
	 */
	@Override
	public MailMessage[] listSurveys(Session session) throws SurveyException {
        Connection connection = null;
        PreparedStatement ps1 = null, ps2 = null;
        ResultSet rs1 = null, rs2 = null;
        Vector messageList = new Vector();
        // One encoding from system settings is used for both message bodies and recipient names.
        String ENC = SystemGlobals.getCharacterEncoding();
        
        try {
            
            connection = ConnectionPoolManager.openConnection();
            ps1 = connection.prepareStatement(listSurveysSql);
            rs1 = ps1.executeQuery();

            // Each message row gets its own recipient query on the same connection, so listing n
            // messages runs n + 1 queries.
            while (rs1.next()) {
                long msgId = rs1.getLong(StringTable.get(-20291));
                MailMessage msg = null;
                boolean validMessage = false;

                try {
                
                    msg = new MailMessage(session, ENC);
                    msg.setSequence(msgId);
                    // Message fields are read by string-table column names rather than by
                    // position.
                    msg.initialize(rs1.getString(StringTable.get(149648)), 
                        rs1.getString(StringTable.get(149657)), 
                        rs1.getString(StringTable.get(144884)), 
                        rs1.getString(StringTable.get(-10230)), 
                        rs1.getString(StringTable.get(149667)));
    
    
                    // The recipient statement and result set from the previous message are closed
                    // before being replaced, so at most one of each is open at a time; finally
                    // closes the last pair.
                    if (rs2 != null) rs2.close();
                    if (ps2 != null) ps2.close();
                    ps2 = connection.prepareStatement(selectRecipientsSql);
                    ps2.setLong(1, msgId);
                    rs2 = ps2.executeQuery();
                    MailRecipient addr;

                    // A recipient whose address or encoding cannot be parsed is logged and skipped
                    // without dropping the message.
                    while (rs2.next()) {
                        try {
                            addr = new MailRecipient(rs2.getString(StringTable.get(149738)), 
                                rs2.getString(StringTable.get(149746)), ENC);
                            addr.setMessageId(rs2.getLong(StringTable.get(149753)));
                            addr.setTrackingId(rs2.getString(StringTable.get(18668)));
                            msg.addRecipient(addr);
                            validMessage = true;
                            
                        } catch (AddressException ex) {
                            logger.warn(StringTable.get(149776) + ex.toString());
                        } catch (UnsupportedEncodingException ex) {
                            logger.warn(StringTable.get(149776) + ex.toString());
                        }

                    }
                    // A message with no recipients, or only unusable ones, is left out of the
                    // result, e.g. a message whose two addresses both fail parsing is not
                    // returned.
                    if (validMessage) {
                        msg.setMultipart(false);
                        messageList.addElement(msg);
                    }
                    
                } catch (MessageCreationException x) {
                    // Failure to build one message is handled here, so the loop continues with the
                    // next row; only an SQLException ends the whole listing.
                    Utilities.handleException(null, x, StringTable.get(149858));
                }
            }
            
        } catch (SQLException ex) {
            // Both statements go into the exception, since the failure may come from either query.
            throw new SurveyException(StringTable.get(150156) + ex.toString(), ps1, ps2);
        } finally {

            if (rs1 != null) {
                try {
                    rs1.close();
                } catch (SQLException ex) {
                    logger.warn(StringTable.get(149914) + ex.toString());
                }
            }
            if (rs2 != null) {
                try {
                    rs2.close();
                } catch (SQLException ex) {
                    logger.warn(StringTable.get(149973) + ex.toString());
                }
            }
            if (ps1 != null) {
                try {
                	ps1.close();
                } catch (SQLException ex) {
                    logger.warn(StringTable.get(150031) + ex.toString());
                }
            }
            if (ps2 != null) {
                try {
                	ps2.close();
                } catch (SQLException ex) {
                    logger.warn(StringTable.get(150031) + ex.toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    logger.warn(StringTable.get(150097) + ex.toString());
                }
            }
        }
        
        // Built after finally, so an empty table yields an empty array, never null.
        MailMessage[] messages = (MailMessage[])
			messageList.toArray(new MailMessage[messageList.size()]);
        messageList.removeAllElements();
        
        return messages;
		
	}
	
    /**
     * Saves a message to the data store.
     * @return The message id.
     * @throws SurveyException Contains an exception message 
     *         if the message cannot be saved.
     */
    @Override
    public long saveMessage(MailMessage message) throws SurveyException {
        long msgId = -1;
        try {
            // Uses only the first From address and casts it and the content to InternetAddress and
            // String; a message without a From address or with non-String content fails with a
            // runtime exception rather than a SurveyException.
            InternetAddress from = (InternetAddress) message.getFrom()[0];
            msgId = insertMessage(from.getPersonal(), from.getAddress(), message.getSubject(), (String) message.getContent(), message.getBodyType());
        } catch (MessagingException ex) {
            // Mail and IO errors become SurveyException code 2 that includes the subject text.
            throw new SurveyException(2, 
                StringTable.get(149547) + message.getSubjectText() + StringTable.get(77960) + ex.toString());
        } catch (IOException ex) {
            throw new SurveyException(2, 
                StringTable.get(149547) + message.getSubjectText() + StringTable.get(77960) + ex.toString());
        }
        // The id comes from insertMessage, which either returns the new id or throws, so -1 is not
        // returned on a failure path that reaches here.
        return msgId;
    }
    
	/**
	 * Inserts a survey message into the data store.
	 * @return The message id.
	 * @throws SurveyException Contains an exception message
	 *         if the message cannot be inserted.
	 */
	@Override
	public long insertMessage(String from, String email,
			String subject, String body, String bodytype)
			throws SurveyException {

		Connection connection = null;
		PreparedStatement ps = null;
		long id = -1;

		try {
			
			connection = ConnectionPoolManager.openConnection();
			// The id is taken from the sequence before the insert, so a failed insert consumes it.
			id = SequenceManager.nextId(2);
			ps = connection.prepareStatement(insertMessageSql);
			ps.setLong(1, id);
			ps.setString(2, from);
			ps.setString(3, email);
			ps.setString(4, subject);
			ps.setString(5, body);
			ps.setString(6, bodytype);
			// The stored timestamp is the current clock time, not any date set on the message.
			ps.setLong(7, SystemClock.getCurrentTime());
			int rc = ps.executeUpdate();

			// Zero or several inserted rows are only logged; the allocated id is returned either
			// way.
			if (rc < 1) {
				logger.warn(StringTable.get(149183) + email +
						StringTable.get(149271) + subject);
			}
			
			if (rc > 1) {
				logger.warn(StringTable.get(149282) + email +
						StringTable.get(149271) + subject);
			}
			
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(149517) + ex.toString(), ps);
		} finally {

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(149401) + ex.toString());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(149463) + ex.toString());
				}
			}
		}

		return id;

	}

	/**
	 * Adds some recipients.
	 * @throws SurveyException Contains an exception message if 
	 *         the recipients cannot be added.
	 */
	@Override
	public void addRecipients(long id, Address[] to, Address[] cc)
			throws SurveyException {

		Connection connection = null;
		PreparedStatement ps = null, psCc = null;

		try {
			connection = ConnectionPoolManager.openConnection();
			long msgId;
			String address;
			 //might be null if no TOs
			if (to != null) {
				for (int i = 0; i < to.length; i++) {
					msgId = SequenceManager.nextId(3);
					if (ps != null) ps.close();
					ps = connection.prepareStatement(insertRecipientSql);
					ps.setLong(1, msgId);
					ps.setLong(2, id);
					// Each entry is cast to InternetAddress, so any other Address subtype fails
					// with ClassCastException.
					ps.setString(3, ((InternetAddress) to[i]).getPersonal());
					address = ((InternetAddress) to[i]).getAddress();
					ps.setString(4, address);
					// The fifth column gets a fixed string-table value; the Cc loop writes a
					// different one, which is what separates To rows from Cc rows.
					ps.setString(5, StringTable.get(148591));
					int rc = ps.executeUpdate();
					if (rc < 1) {
						logger.warn(StringTable.get(148627) + address + StringTable.get(148692));
					}
					if (rc > 1) {
						logger.warn(StringTable.get(148713) + address + StringTable.get(148788));
					}
				}
			}
			//might be null if no CCs
			if (cc != null) {
				for (int i = 0; i < cc.length; i++) {
					// Same steps as the To loop but on its own statement variable, so both loops'
					// last statements are closed in finally.
					msgId = SequenceManager.nextId(3);
					if (psCc != null) psCc.close();
					psCc = connection.prepareStatement(insertRecipientSql);
					psCc.setLong(1, msgId);
					psCc.setLong(2, id);
					psCc.setString(3, ((InternetAddress) cc[i]).getPersonal());
					address = ((InternetAddress) cc[i]).getAddress();
					psCc.setString(4, address);
					psCc.setString(5, StringTable.get(148799));
					int rc = psCc.executeUpdate();
					if (rc < 1) {
						logger.warn(StringTable.get(148822) + address + StringTable.get(148692));
					}
					if (rc > 1) {
						logger.warn(StringTable.get(148713) + address + StringTable.get(148788));
					}
				}
			}
		} catch (SQLException ex) {
			// Unlike most methods here, the statement is not passed into the exception.
			throw new SurveyException(2, 
				StringTable.get(149011) + ex.toString());
		} finally {

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(148887) + ex.toString());
				}
			}
			if (psCc != null) {
				try {
					psCc.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(148887) + ex.toString());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(148953) + ex.toString());
				}
			}
		}

	}

	/**
	 * Removes an address from the store.
	 * @throws SurveyException Contains an exception message 
	 *         if the address cannot be removed.
	 */
	@Override
	public void removeAddress(long id, InternetAddress addr)
			throws SurveyException {

		Connection connection = null;
		PreparedStatement stmt1 = null, stmt2 = null, stmt3 = null;
		ResultSet rs = null;

		try {
			
			connection = ConnectionPoolManager.openConnection();
			stmt1 = connection.prepareStatement(deleteRecipientSql);
			stmt1.setLong(1, id);
			stmt1.setString(2, addr.getAddress());
			// Removes the recipient rows matching this message id and address; the number removed
			// is not checked.
			stmt1.execute();
			//see if any recipients are left...
			stmt2 = connection.prepareStatement(selectRecipientCountSql);
			stmt2.setLong(1, id);
			rs = stmt2.executeQuery();
			// The count query is expected to return one row; the result of next is not checked
			// before reading column 1.
			rs.next();
			// The message row is removed only when no recipients remain, e.g. with two recipients
			// the first removal leaves count 1 and keeps the message, the second leaves 0 and
			// deletes it.
			if (rs.getInt(1) == 0) {
				//...nope? -- delete message
				stmt3 = connection.prepareStatement(deleteMessageSql);
				stmt3.setLong(1, id);
				int rc = stmt3.executeUpdate();
				if (rc < 1) {
					logger.warn(StringTable.get(148034) + id + StringTable.get(148094));
				}
				if (rc > 1) {
					logger.warn(StringTable.get(148131) + id + StringTable.get(148197));
				}
			}
			
		} catch (SQLException ex) {
			throw new SurveyException(2, 
				StringTable.get(148418) + ex.toString());
		} finally {

			if (stmt1 != null) {
				try {
					stmt1.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(148233) + ex.toString());
				}
			}
			if (stmt2 != null) {
				try {
					stmt2.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(148233) + ex.toString());
				}
			}
			if (stmt3 != null) {
				try {
					stmt3.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(148233) + ex.toString());
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(148300) + ex.toString());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(148359) + ex.toString());
				}
			}

		}

	}

	/**
	 * Updates an email address.
	 * @throws SurveyException Contains an exception message
	 *         if the address cannot be updated.
	 */
	@Override
	public void updateAddress(MailRecipient addr)
			throws SurveyException {

		// A negative id is refused before a connection is opened.
		if (addr.getMessageId() < 0) {
			throw new IllegalArgumentException(StringTable.get(147310));
		}

		PreparedStatement ps = null;
		Connection connection = null;

		try {

			connection = ConnectionPoolManager.openConnection();
			ps = connection.prepareStatement(updateAddressSql);
			// Name, address and tracking id are all overwritten, keyed by the recipient's message
			// id.
			ps.setString(1, addr.getPersonal());
			ps.setString(2, addr.getAddress());
			ps.setString(3, addr.getTrackingId());
			ps.setLong(4, addr.getMessageId());
			int rc = ps.executeUpdate();

			// A missing or duplicated row is logged, not thrown.
			if (rc < 1) {
				logger.warn(StringTable.get(147500) + addr.getAddress() +
						StringTable.get(147569) + addr.getMessageId());
			} else if (rc > 1) {
				logger.warn(StringTable.get(147582) + addr.getAddress() +
						StringTable.get(147569) + addr.getMessageId());
			}

		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(147788) + ex.toString(), ps);
		} finally {

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(147663) + ex.toString());
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(147729) + ex.toString());
				}
			}

		}

	}

	/**
	 * Updates a survey message.
	 * @throws SurveyException Contains an exception message
	 *         if the message cannot be updated.
	 */
	@Override
	public void updateMessage(MailMessage message)
			throws SurveyException {

		PreparedStatement ps = null;
		Connection connection = null;

		try {

			connection = ConnectionPoolManager.openConnection();
			ps = connection.prepareStatement(updateMessageSql);
			
			// The inner try keeps mail and IO errors apart from SQL errors: the former become code
			// 2 with the subject, the latter reach the outer catch with the statement.
			try {
				
                // As in saveMessage, the first From address and a String body are assumed.
                InternetAddress from = (InternetAddress) message.getFrom()[0];
                
                ps.setString(1, from.getPersonal());
    			ps.setString(2, from.getAddress());
    			ps.setString(3, message.getSubject());
    			ps.setString(4, (String) message.getContent());
    			ps.setString(5, message.getBodyType());
    			// The updated time is the current clock time; the row is chosen by the message's
    			// sequence number, which listSurveys sets from the stored id.
    			ps.setLong(6, SystemClock.getCurrentTime());
    			ps.setLong(7, message.getSequence());
    			int rc = ps.executeUpdate();
    			
    			if (rc < 1) {
    				logger.warn(StringTable.get(146931) + message.getSequence());
    			} else if (rc > 1) {
    				logger.warn(StringTable.get(147000) + message.getSequence());
    			}
				
            } catch (MessagingException ex) {
                throw new SurveyException(2, 
                    StringTable.get(147079) + message.getSubjectText() + StringTable.get(77960) + ex.toString());
            } catch (IOException ex) {
                throw new SurveyException(2, 
                    StringTable.get(147079) + message.getSubjectText() + StringTable.get(77960) + ex.toString());
            }

		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(147270) + ex.toString(), ps);
		} finally {

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(147149) + ex.toString());
				}

			}

			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(147213) + ex.toString());
				}
			}

		}

	}

}
